package messaging;

import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import xmsn.protocol.Contact;
import xmsn.protocol.Conversation;
import xmsn.protocol.Session;

/**
 * Main controller: owns the canvas, the session and the menus.
 */
public final class ChatController implements CommandListener, ItemStateListener {
    private EditSession buffer;
    private int mainMenuVisibleCount = 10;
    private Component[] controls;
    private boolean dirty = false;
    private String statusText;
    private boolean compressed = false;
    private ActionMenu actionMenu;
    private Displayable displayable = null;
    private boolean menuShowing = false;
    private boolean showActionMenu = false;
    public static int lastSelected = -1;
    private boolean needsRefresh = true;
    private int menufocus = -1;
    private String[][] screenContent;
    private boolean listShowAll = false;
    private boolean isVisible = false;
    private boolean deleteFd = false;
    private boolean menuFocused = false;
    private boolean firstShow = true;
    private boolean scrollPending = false;
    private boolean deleteAfterSave;
    private int inputMode;
    private boolean needsSaveConfirm;
    byte integer_type;
    private ContactStore cla_type;
    private int form_offset = 0;
    private int view_scroll_y = 0;
    public static String appName = null;
    private int screenWidth;
    private TextItem[] inputFields;
    private int[] entryIds;
    private ScrollableList selectedLists;
    private int inputX;
    private int inputY;
    private boolean hasContent;
    private int lineCount = 0;
    private int screenHeight = 0;
    private int[] keyCodes = {1, 4, 6, 7, 8, 9, 2};
    private int currentLine;
    private int editCursorX;
    public ChatCanvas canvas;
    private int editCursorY;
    private int action;
    private SelectionTracker activeList;
    private SelectionTracker previousList;
    private OptionRow mainOption;
    private OptionRow subOption;
    private int eventPos;
    private byte lastCommand;
    private Contact[] contacts = null;
    private int itemsPerPage;
    private int maxLen;
    private String cachedName;
    private String tempName;
    private String xName;
    private AppScreen chatMode;
    protected Session session;
    private int hintTimeout;
    private int current_id = 10;
    private int menu_item_selected = -1;
    private int selectedGroup = -1;
    private int selectedContactId = -1;
    private Vector[] groupMembers;
    private Vector[] cachedGivenName;
    private String[] groupNames;
    private Vector[] groupContacts;
    private int look = 128;
    private int[] _buddylist_menu_item;
    private int[] _general_buddylist;
    private Vector savedEntries;
    private Conversation[] conversations;
    private byte[] headerBytes;
    private int[] entryOffsets;
    private Vector pendingMessages;
    private String localNickname;
    protected String emptyText = "";
    protected String inputText = "";
    protected int editMode = 0;
    protected int autoLogin = 0;
    public volatile byte defaultPolicy = 1;
    protected boolean hasSavedLogin = false;
    private boolean firstLaunch = true;
    private int mouseX;
    private int mouseY;
    private int scrollOffset = 0;
    private int view_offset = 0;
    private int lastKeyEvent = -1;
    private int retryCount = 0;
    private boolean pendingExit;
    private boolean is_sign_in_mode = false;
    private String xEmail;
    private int showTipsTimeout = -1;
    public static final byte[] emoticonIcons;
    public static final String[] emoticons;
    public long lastActivityTime = 0L;
    private String cannedMessagesLog = "CannedMessagesLog";
    private String timeOutLog = "TimeOutLog";
    public boolean canceled = false;

    static {
        // icon index for each entry of emoticons
        byte[] map = new byte[67];
        map[1] = 1;
        map[2] = 3;
        map[3] = 4;
        map[4] = 6;
        map[5] = 7;
        map[6] = 8;
        map[7] = 9;
        map[8] = 10;
        map[9] = 11;
        map[10] = 19;
        map[11] = 20;
        map[12] = 63;
        map[13] = 2;
        map[14] = 15;
        map[15] = 16;
        map[16] = 17;
        map[17] = 18;
        map[18] = 21;
        map[19] = 13;
        map[20] = 14;
        map[21] = 22;
        map[22] = 5;
        map[23] = 12;
        map[24] = 24;
        map[25] = 25;
        map[26] = 48;
        map[27] = 49;
        map[28] = 50;
        map[29] = 40;
        map[30] = 51;
        map[31] = 30;
        map[32] = 31;
        map[33] = 26;
        map[34] = 27;
        map[35] = 28;
        map[36] = 29;
        map[37] = 23;
        map[38] = 34;
        map[39] = 35;
        map[40] = 41;
        map[41] = 32;
        map[42] = 33;
        map[43] = 52;
        map[44] = 42;
        map[45] = 43;
        map[46] = 44;
        map[47] = 45;
        map[48] = 47;
        map[49] = 46;
        map[50] = 53;
        map[51] = 54;
        map[52] = 55;
        map[53] = 56;
        map[54] = 57;
        map[55] = 58;
        map[56] = 59;
        map[57] = 60;
        map[58] = 61;
        map[59] = 62;
        map[60] = 36;
        map[61] = 37;
        map[62] = 38;
        map[63] = 39;
        // Index 64 ":-)" keeps the default 0, the same icon as index 0 ":)". Index 65 ";-)" and 66
        // ":-(" reuse the icons of ";)" (13) and ":(" (7). Index 0 is also left at 0.
        map[65] = 2;
        map[66] = 9;
        emoticonIcons = map;
        // This array is parallel to emoticonIcons: both hold 67 entries, and entry i here takes
        // the icon at emoticonIcons[i]. Adding or reordering a string means editing both arrays at
        // the same index.
        emoticons = new String[]{":)", ":d", ":-o", ":p", ":@", ":s", ":$", ":(", ":'(", ":|", ":-#", ":-*", "(d)", ";)",
                "+o(", "<:o)", "|-)", "*-)", "^o)", "8o|", "8-|", "8-)", "(h)", "(a)", "(l)", "(u)", "(m)", "(@)",
                "(&)", "(sn)", "(bah)", "(S)", "(*)", "(#)", "(r)", "({)", "(})", "(k)", "(f)", "(w)", "(o)", "(g)",
                "(^)", "(p)", "(i)", "(c)", "(t)", "(mp)", "(au)", "(ap)", "(co)", "(mo)", "(~)", "(8)", "(pi)", "(so)",
                "(e)", "(z)", "(x)", "(ip)", "(um)", "(y)", "(n)", "(b)", ":-)", ";-)", ":-("};
    }

    private static String[] buildMenuLabels() {
        String[] r = new String[10];
        r[0] = LocalizedStrings.uiLabels[234];
        r[2] = LocalizedStrings.uiLabels[235];
        // Slots 3 to 9 take labels 118 to 124. Slot 1 is never assigned.
        for (int i = 3; i < r.length; i++)
            r[i] = LocalizedStrings.uiLabels[118 - 3 + i];
        return r;
    }

    private boolean canStartChat() {
        Vector tempList = null;

        try {
            int i;
            if ((i = activeList.currentIndex()) < 0)
                return false;

            String account = contacts[i].getAccount();
            byte status = Session.getStatusCode(contacts[i]);
            // The list is fetched before the status checks, so the finally block empties it on
            // every path, including the early returns.
            tempList = findContacts(account);

            if (status == 2
                    || status == 3
                    || Session.applyPresence(contacts[i])) {
                return false;
            }
            // no related contacts: only allowed when own presence is neither 2 nor 3
            if (tempList.isEmpty()) {
                if (this.session.getPresence() == 2 || this.session.getPresence() == 3)
                    return false;
            }
        }
        catch (Exception e) {
            return false;
        } finally {
            if (tempList != null) {
                tempList.removeAllElements();
            }
        }
        return true;

    }

    public ChatController(MIDlet midlet, ContactStore store, byte flag)
    {
        if ( MsnUtils.authUrl == null
                || MsnUtils.authUrl.length() == 0 ) {
            this.canceled = true;
        }
        isVisible = false;
        menuShowing = false;
        integer_type = 1;
        cla_type = store;

        this.session = new Session();
        this.session.parent = this;
        chatMode = this.session;
        // entryIds and keyCodes are the same array, so a change through either name shows through
        // the other.
        entryIds = keyCodes;
        MsnUtils.setMidlet(midlet);
        currentLine = 0;
        editCursorX = 0;
        eventPos = 0;
        canvas = null;

        try
        {
            current_id = Integer.parseInt(MsnUtils.getMidlet()
                    .getAppProperty("MagicCount"));
            look = Integer.parseInt(MsnUtils.getMidlet().getAppProperty(
                    "MagicLen"));
        }
        catch (Exception e)
        {
            // Both values fall back together. If MagicCount parses but MagicLen is missing or not
            // numeric, current_id is still reset to 10 and look becomes 0xc00 (3072).
            current_id = 10;
            look = 0xc00;
        }

        // Both arrays are sized by current_id. A zero count gives empty arrays, and a negative one
        // throws here.
        _buddylist_menu_item = new int[current_id];
        _general_buddylist = new int[current_id];
        for (int ax = 0; ax < current_id; ax++)
        {
            _buddylist_menu_item[ax] = 0;
            _general_buddylist[ax] = -1;
        }

        // restore the saved login settings
        if (ContactStore.hasSavedSettings())
        {
            this.emptyText = ContactStore.savedSettings[0];
            this.inputText = ContactStore.savedSettings[1];
            // A non-digit first character yields -1 here. An empty setting throws, because nothing
            // catches it in this constructor.
            this.editMode = Character.digit(ContactStore.savedSettings[2].charAt(0), 10);
            this.autoLogin = Character.digit(ContactStore.savedSettings[3].charAt(0), 10);
            this.defaultPolicy = Byte.parseByte(ContactStore.savedSettings[4]);
            this.hasSavedLogin = true;
            // Keep-alive is enabled only when legacyFlag is exactly 1.
            xmsn.protocol.Session.setKeepAliveEnabled(1 == ContactStore.legacyFlag);
        }
        // In edit mode 0 the restored inputText is discarded.
        if (editMode == 0) {
            inputText = "";
        }

        pendingExit = false;
        is_sign_in_mode = false;
    }

    public final void init()
    {
        actionMenu = new ActionMenu(this);
        menufocus = 0;
        screenContent = new String[ContactStore.rows][ContactStore.columns];
        // Every cell starts as "", so no cell is ever null, even when fewer entries are saved.
        for (int i = 0; i < ContactStore.rows; i++) {
            for (int j = 0; j < ContactStore.columns; j++) {
                screenContent[i][j] = "";
            }
        }
        savedEntries = cla_type.loadEntries((byte) 1, -1);
        for (int i = 0; i < savedEntries.size(); i++) {
            // Entries are laid out row by row. With 4 columns, entry 9 goes to row 2, column 1.
            // More entries than rows times columns would overflow the grid.
            screenContent[(i / ContactStore.columns)][(i % ContactStore.columns)] = (String) savedEntries.elementAt(i);
        }
        canvas = new ChatCanvas(true);
        screenHeight = canvas.getHeight();
        canvas.attach(this);
        // The usable width leaves room for the scrollbar track.
        screenWidth = canvas.getWidth() - ScrollBar.trackWidth;

        try {
            MsnUtils.logBuffer = readTimeOutLog2();
            RecordStore recordstore;

            // state left behind by the previous run
            if ((recordstore = RecordStore.openRecordStore("sysinfo", true)).getNumRecords() != 0) {
                MsnUtils.errorCode = MsnUtils.statusCode = MsnUtils.readIntBigEndian(recordstore.getRecord(1), 0);
            }

            recordstore.closeRecordStore();
            RecordStore.deleteRecordStore("sysinfo");
            new StringBuffer("1.[").append(MsnUtils.statusCode).append("]=exitWithoutSignOut").toString();
        }
        catch (Exception exception)
        {
            // Any failure while reading sysinfo resets both codes to 0, so the restore branch
            // below is skipped.
            MsnUtils.statusCode = 0;
            MsnUtils.errorCode = 0;
            new StringBuffer("read sysinfo err =").append(exception.toString()).toString();
            exception.printStackTrace();
        }

        // The check below reads selectedLists, so it must come after show_init().
        show_init();
        if (MsnUtils.statusCode == 1) {
            // The old column-2 value is kept in MsnUtils.defaultValue before the cell is forced to
            // "1".
            MsnUtils.defaultValue = screenContent[selectedLists.currentIndex()][2];
            screenContent[selectedLists.currentIndex()][2] = "1";
            processCommand(196, 0);
        }
    }

    public final void shutdown() {
        try {
            if (session != null)
            {
                // Sign-out is sent only in connection state 2. Each field is nulled after release,
                // so a second call does nothing.
                if (session.getConnectionState() == 2) {
                    session.signOut(true);
                }
                session.shutdown();
                session = null;
            }

            if (canvas != null) {
                canvas.dispose();
                canvas = null;
            }
            if (actionMenu != null && actionMenu.screen != null) {
                actionMenu.screen.close();
                actionMenu.screen = null;
            }
        }
        catch (Exception e) {
        }
    }


    /**
     * Depth 0 adds one to the count, depth 1 uses the count, depth 2 is fixed at 2, and any other
     * value gives 0.
     */
    private int getDepth() {
        switch (ContactStore.depth)
        {
            case 0:
                return chatMode.getCount() + 1;
            case 1:
                return chatMode.getCount();
            case 2:
                return 2;
        }
        return 0;
    }

}
