package messaging;

import java.util.Vector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

import messaging.text.Device;
import messaging.text.Link;
import messaging.text.MsnClient;
import messaging.text.QueuedSubscriber;

/**
 * Main controller: owns the canvas, the session and the menus.
 */
public final class ChatController implements CommandListener, ItemStateListener {
    private ScrollableList cannedList;
    private int presetCount = 10; // Number of built-in preset messages
    private TextItem[] items;
    private boolean nameAndStatusChanged = false;
    // held from sending a status or name until the wait notice is up, so their replies find it
    private final Object statusSaveLock = new Object();
    private String displayName;
    private boolean blockOnDelete = false;
    private ActionMenu actionPanel;
    private Displayable currentScreen = null;
    private boolean loginPrompted = false;
    private boolean selectionCaptured = false;
    public static int lastSelected = -1;
    private boolean askConfirm = true;
    private int currentAccount = -1;
    private String[][] accountRows; // Account rows, name in column 0
    private boolean returnToAccounts = false;
    private boolean exiting = false;
    private boolean confirmed = false;
    private boolean pendingSignIn = false;
    private boolean allowReconnect = true;
    private boolean expectingResponse;
    private boolean loading = false;
    private boolean accountChanged;
    private int selectedAccount;
    private boolean skipAutoLoginWarning;
    byte state;
    private ContactStore settings;
    private int pickedAccount = 0;
    private int view_scroll_y = 0;
    public static String appName = null;
    private int textWidth;
    private Component[] entries;
    private int[] entryIds;
    private OptionRow selector;
    private int mode2;
    private int selectedIndex;
    private boolean accountEdited;
    private int actionMode = 0;
    private int initialCanvasHeight = 0;
    private int[] keyCodes = {1, 4, 6, 7, 8, 9, 2};
    private int screenState;
    private int previousState;
    public ChatCanvas canvas;
    private int listTop;
    private int returnState;
    private int queuedAction;
    private SelectionTracker activeList;
    private SelectionTracker savedList;
    private EditSession activeForm;
    private EditSession activeInput;
    private int eventPos;
    private byte groupIndex;
    private Device[] contacts = null;
    private int selectedDevice;
    private int statusChoice;
    private String alertTitle;
    private String alertText;
    private String errorHeader;
    protected MsnClient account;
    private int pageIndex;
    private int maxChats = 10;
    private int previousChat = -1;
    private int activeIndex = -1;
    private int lastIncomingChat = -1;
    private Vector[] tabbedList;
    private Vector[] tabbedChat;
    private String[] drafts;
    private Vector[] draftMarks;
    private int lineBudget = 128;
    private int[] budgetUsed;
    private int[] panelOffset;
    private Vector accountFields;
    private QueuedSubscriber[] contactArray;
    private byte[] slotUsed;
    private int[] firstRows;
    private Vector buffer;
    private String draft;
    protected String loginName = "";
    protected String password = "";
    protected int savePassword = 0;
    protected int loginFlag = 0;
    public volatile byte defaultPolicy = 1;
    protected boolean accountEnabled = false;
    private boolean autoSave = true;
    private int savedSelection;
    private int savedScroll;
    private int infoPage = 0;
    private int contactSelection = 0;
    private int selectedRow = -1;
    private int chatSelection = 0;
    private boolean passwordEntered;
    private boolean fromHighlight = false;
    private String currentText;
    private int lastRosterError = -1;
    private int composeStep = 0;
    private boolean finished;
    private boolean confirmed2;
    public static final byte[] emoticonIcons;
    public static final String[] emoticons;
    public long startTime = 0;
    private String cannedLogName = "CannedMessagesLog";
    private String timeOutLogName = "TimeOutLog";
    public boolean canceled = false;

    static {
        // icon index for each entry of emoticons
        byte[] map = new byte[68];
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
        // Index 67 "!%" is the line break that applyEscapes writes back as "\n" (code 69).
        map[67] = 69;
        emoticonIcons = map;
        // This array is parallel to emoticonIcons: both hold 68 entries, and entry i here takes
        // the icon at emoticonIcons[i]. Adding or reordering a string means editing both arrays at
        // the same index.
        emoticons = new String[]{":)", ":d", ":-o", ":p", ":@", ":s", ":$", ":(", ":'(", ":|", ":-#", ":-*", "(d)", ";)",
                "+o(", "<:o)", "|-)", "*-)", "^o)", "8o|", "8-|", "8-)", "(h)", "(a)", "(l)", "(u)", "(m)", "(@)",
                "(&)", "(sn)", "(bah)", "(S)", "(*)", "(#)", "(r)", "({)", "(})", "(k)", "(f)", "(w)", "(o)", "(g)",
                "(^)", "(p)", "(i)", "(c)", "(t)", "(mp)", "(au)", "(ap)", "(co)", "(mo)", "(~)", "(8)", "(pi)", "(so)",
                "(e)", "(z)", "(x)", "(ip)", "(um)", "(y)", "(n)", "(b)", ":-)", ";-)", ":-(", "!%"};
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
            if ((i = activeList.getSelectedIndex()) < 0)
                return false;

            String address = contacts[i].getAddress();
            byte status = MsnClient.getStatusCode(contacts[i]);
            // The list is fetched before the status checks, so the finally block empties it on
            // every path, including the early returns.
            tempList = findContacts(address);

            if (status == 2
                    || status == 3
                    || contacts[i].isBlocked()) {
                return false;
            }
            // no related contacts: only allowed when own presence is neither 2 nor 3
            if (tempList.isEmpty()) {
                if (this.account.getPresence() == 2 || this.account.getPresence() == 3)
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
        if ( MsnUtils.serverUrl == null
                || MsnUtils.serverUrl.length() == 0 ) {
            this.canceled = true;
        }
        exiting = false;
        loginPrompted = false;
        state = 1;
        settings = store;

        this.account = new MsnClient();
        this.account.callback = this;
        // entryIds and keyCodes are the same array, so a change through either name shows through
        // the other.
        entryIds = keyCodes;
        MsnUtils.setMidlet(midlet);
        screenState = 0;
        previousState = 0;
        eventPos = 0;
        canvas = null;

        try
        {
            maxChats = Integer.parseInt(MsnUtils.getMidlet()
                    .getAppProperty("MagicCount"));
            lineBudget = Integer.parseInt(MsnUtils.getMidlet().getAppProperty(
                    "MagicLen"));
        }
        catch (Exception e)
        {
            // Both values fall back together. If MagicCount parses but MagicLen is missing or not
            // numeric, maxChats is still reset to 10 and lineBudget becomes 0xc00 (3072).
            maxChats = 10;
            lineBudget = 0xc00;
        }

        // Both arrays are sized by maxChats. A zero count gives empty arrays, and a negative one
        // throws here.
        budgetUsed = new int[maxChats];
        panelOffset = new int[maxChats];
        for (int slot = 0; slot < maxChats; slot++)
        {
            budgetUsed[slot] = 0;
            panelOffset[slot] = -1;
        }

        // restore the saved login settings
        if (ContactStore.hasSavedSettings())
        {
            this.loginName = ContactStore.savedSettings[0];
            this.password = ContactStore.savedSettings[1];
            // A non-digit first character yields -1 here. An empty setting throws, because nothing
            // catches it in this constructor.
            this.savePassword = Character.digit(ContactStore.savedSettings[2].charAt(0), 10);
            this.loginFlag = Character.digit(ContactStore.savedSettings[3].charAt(0), 10);
            this.defaultPolicy = Byte.parseByte(ContactStore.savedSettings[4]);
            this.accountEnabled = true;
            // Keep-alive is enabled only when ContactStore.autoSignIn is exactly 1.
            MsnClient.setKeepAliveEnabled(1 == ContactStore.autoSignIn);
        }
        // With savePassword 0 the restored password is discarded.
        if (savePassword == 0) {
            password = "";
        }

        passwordEntered = false;
        fromHighlight = false;
    }

    public final void init()
    {
        actionPanel = new ActionMenu(this);
        currentAccount = 0;
        accountRows = new String[ContactStore.rows][ContactStore.columns];
        // Every cell starts as "", so no cell is ever null, even when fewer entries are saved.
        for (int i = 0; i < ContactStore.rows; i++) {
            for (int j = 0; j < ContactStore.columns; j++) {
                accountRows[i][j] = "";
            }
        }
        accountFields = settings.loadEntries((byte) 1, -1);
        for (int i = 0; i < accountFields.size(); i++) {
            // Entries are laid out row by row. With 4 columns, entry 9 goes to row 2, column 1.
            // More entries than rows times columns would overflow the grid.
            accountRows[(i / ContactStore.columns)][(i % ContactStore.columns)] = (String) accountFields.elementAt(i);
        }
        canvas = new ChatCanvas(true);
        initialCanvasHeight = canvas.getHeight();
        canvas.setController(this);
        // The usable width leaves room for the scrollbar track.
        textWidth = canvas.getWidth() - ScrollBar.trackWidth;

        try {
            MsnUtils.logBuffer = readTimeOutLog();
            RecordStore recordstore;

            // state left behind by the previous run
            if ((recordstore = RecordStore.openRecordStore("sysinfo", true)).getNumRecords() != 0) {
                MsnUtils.errorCode = MsnUtils.statusCode = MsnUtils.readIntBigEndian(recordstore.getRecord(1), 0);
            }

            recordstore.closeRecordStore();
            RecordStore.deleteRecordStore("sysinfo");
        }
        catch (Exception exception)
        {
            // Any failure while reading sysinfo resets both codes to 0, so the restore branch
            // below is skipped.
            MsnUtils.statusCode = 0;
            MsnUtils.errorCode = 0;
            exception.printStackTrace();
        }

        // The check below reads selector, so it must come after showStartScreen().
        showStartScreen();
        if (MsnUtils.statusCode == 1) {
            // The old column-2 value is kept in MsnUtils.defaultValue before the cell is forced to
            // "1".
            MsnUtils.defaultValue = accountRows[selector.getCurrentOption()][2];
            accountRows[selector.getCurrentOption()][2] = "1";
            processCommand(196, 0);
        }
    }

    public final void shutdown() {
        try {
            if (account != null)
            {
                // Sign-out is sent only in connection state 2. Each field is nulled after release,
                // so a second call does nothing.
                if (account.getState() == 2) {
                    account.disconnect(true, true);
                }
                account.shutdown();
                account = null;
            }

            if (canvas != null) {
                canvas.dispose();
                canvas = null;
            }
            if (actionPanel != null && actionPanel.screen != null) {
                actionPanel.screen.dispose();
                actionPanel.screen = null;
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
        switch (ContactStore.contactListView)
        {
            case 0:
                return account.getGroupCount() + 1;
            case 1:
                return account.getGroupCount();
            case 2:
                return 2;
        }
        return 0;
    }

    // Runs the UI action packed into command; argument carries a row or a paging direction.
    public final void processCommand(int command, int argument) {
        char action;
        dispatch: while (true) {
            syncLogin: {
                actions: switch (action = MsnUtils.intToChar(command)) {
                    case '\u0001':
                    case '\f':
                        MsnUtils.errorCode = 0;
                        break syncLogin;
                    case '\u0002':
                        return;
                    case '\u0003':
                        updateScreen(6, null);
                        return;
                    case '\u0004':
                        updateScreen(7, null);
                        return;
                    case '\u0005':
                        {
                            byte state = account.getState();
                            if (previousState == 20) {
                                updateScreen(20, joinNames(account.getEndpoints(contactArray[activeIndex])));
                                return;
                            }
                            if (previousState == 14 && screenState == 22 && state != 2) {
                                account.closeSession(false);
                                updateScreen(31, null);
                                return;
                            }
                            if (screenState == 22 && (state == 5 || state == 0)) {
                                updateScreen(previousState, null);
                            } else {
                                if (screenState == 22 && state != 2) {
                                    if (account.pollCounter == 0 && account.hasNewNotice) {
                                        updateScreen(47, (Object) null);
                                        return;
                                    }
                                    updateScreen(31, null);
                                    return;
                                }
                                if (screenState == 7) {
                                    LocalizedStrings.detectLanguage(LocalizedStrings.getLanguage());
                                    ContactStore.saveLanguage();
                                    updateScreen(previousState, null);
                                    return;
                                }
                            }
                            switch (screenState) {
                                case 6:
                                    if (selectedRow != -1) {
                                        infoPage = selectedRow;
                                        selectedRow = -1;
                                        updateScreen(6, null);
                                        return;
                                    }
                                    infoPage = 0;
                                    LocalizedStrings.releaseHelp();
                                    updateScreen(previousState, null);
                                    return;
                                case 8:
                                    updateScreen(returnState, null);
                                    return;
                                case 20:
                                    if (canvas.hasOverlay()) {
                                        canvas.clearCommands();
                                        canvas.addAction(activeForm.getText() != null && activeForm.getText().length() != 0 ? '\u000f' : '^',
                                                (byte) 4);
                                        canvas.addAction('I', (byte) 1);
                                        canvas.addAction('\u0010', (byte) 1);
                                        canvas.addAction('\u00fa', (byte) 1);
                                        if (account.getState() == 0 && MsnClient.isLoggedIn()) {
                                            canvas.addAction('\u00f5', (byte) 1);
                                        }
                                        canvas.addAction('\u0011', (byte) 1);
                                        canvas.addAction('\u0013', (byte) 1);
                                        if (statusChoice < 0) {
                                            statusChoice = 1;
                                        }
                                        int status;
                                        if ((status = entryIds[statusChoice]) != 3 && status != 2) {
                                            canvas.addAction('H', (byte) 1);
                                            canvas.addAction('H', (byte) 2);
                                        }
                                        canvas.addAction('^', (byte) 1);
                                        canvas.setEditing(false);
                                        canvas.setLabel(0, joinNames(account.getEndpoints(contactArray[activeIndex])));
                                        return;
                                    }
                                    break actions;
                                case 21:
                                    updateScreen(20, joinNames(account.getEndpoints(contactArray[activeIndex])));
                                    return;
                                case 27:
                                    updateScreen(26, null);
                                    return;
                                case 32:
                                    {
                                        accountEdited = true;
                                        int fieldIndex = ContactStore.columns * pickedAccount;
                                        int profile = mode2 == 1 ? 0 : 1;
                                        String login = (String) accountFields.elementAt(fieldIndex);
                                        String pass = (String) accountFields.elementAt(fieldIndex + 1);
                                        ContactStore.profiles[profile].loginName = login;
                                        ContactStore.profiles[profile].password = pass;
                                        String saveFlag = (String) accountFields.elementAt(fieldIndex + 2);
                                        String extraFlag = (String) accountFields.elementAt(fieldIndex + 3);
                                        ContactStore.profiles[profile].savePassword = saveFlag.compareTo("0") == 0 ? 0 : 1;
                                        ContactStore.profiles[profile].loginFlag = extraFlag.compareTo("0") == 0 ? 0 : 1;
                                        updateScreen(31, null);
                                        return;
                                    }
                                case 34:
                                    selectionCaptured = false;
                                    updateScreen(15, null);
                                    return;
                                case 36:
                                case 50:
                                    MsnUtils.errorCode = 0;
                                    break;
                                case 37:
                                    break;
                                case 48:
                                    updateScreen(8, null);
                                    return;
                                case 49:
                                    this.savedList = null;
                                    updateScreen(previousState, null);
                                    return;
                                default:
                                    updateScreen(previousState, null);
                                    return;
                            }
                            canvas.clearCommands();
                            askConfirm = true;
                            updateScreen(previousState, null);
                            return;
                        }
                    case '\u0006':
                    case '\u00c9':
                    case '\u00cb':
                        if (screenState == 26) {
                            int selected = activeList.getSelectedIndex();
                            int slot;
                            for (slot = 0; slot < contactArray.length; slot++) {
                                if (slotUsed[slot] == 1 && contactArray[slot] == entries[selected]) {
                                    activeIndex = slot;
                                    break;
                                }
                            }
                            if (slot >= contactArray.length) {
                                return;
                            }
                            entries = null;
                            contactArray[activeIndex].setVisible(false);
                            updateScreen(20, joinNames(account.getEndpoints(contactArray[activeIndex])));
                            return;
                        }
                        selectedDevice = activeList.getSelectedIndex();
                        if (contacts[selectedDevice].isAvailable()) {
                            String address = contacts[selectedDevice].getAddress();
                            if (account.getContactStatus(address) == 2 && !isContactOnline(address) || account.getContactStatus(address) == 3 && !isContactOnline(address)) {
                                break;
                            }
                            int noOpenChat = 1;
                            Vector existing = findContactsIgnoreCase(address);
                            int index = 0;
                            while (index < existing.size()) {
                                QueuedSubscriber chat = (QueuedSubscriber) existing.elementAt(index);
                                Device[] members;
                                if ((members = account.getEndpoints(chat)) != null && members.length > 1) {
                                    index++;
                                    continue;
                                }
                                noOpenChat = 0;
                                for (int slot = 0; slot < contactArray.length; slot++) {
                                    if (chat == contactArray[slot]) {
                                        activeIndex = slot;
                                        break;
                                    }
                                }
                                chat.setVisible(false);
                                updateScreen(20, joinNames(account.getEndpoints(contactArray[activeIndex])));
                                break;
                            }
                            if (noOpenChat != 0 && contacts[selectedDevice].isAvailable()) {
                                if (Runtime.getRuntime().freeMemory() < 10240L) {
                                    alertTitle = null;
                                    alertText = LocalizedStrings.uiLabels[26];
                                    updateScreen(22, null);
                                    return;
                                }
                                activeIndex = findFreeSlot();
                                if (activeIndex < 0) {
                                    alertTitle = "";
                                    alertText = LocalizedStrings.uiLabels[26];
                                    updateScreen(22, null);
                                    groupIndex = (byte) getDepth();
                                    return;
                                }
                                contactArray[activeIndex] = account.openChat(address);
                                if (contactArray[activeIndex] == null) {
                                    slotUsed[activeIndex] = 0;
                                    alertTitle = LocalizedStrings.uiLabels[27];
                                    alertText = LocalizedStrings.uiLabels[28];
                                    updateScreen(22, null);
                                    return;
                                }
                                canvas.setLabel(0, LocalizedStrings.uiLabels[29]);
                                canvas.setText("", LocalizedStrings.uiLabels[30]);
                                canvas.clearCommands();
                                canvas.repaint();
                                canvas.serviceRepaints();
                                updateScreen(20, joinNames(account.getEndpoints(contactArray[activeIndex])));
                                return;
                            }
                        }
                        break;
                    case '\u0007':
                        if (account.getState() != 4) {
                            canvas.textField2 = null;
                            updateScreen(19, null);
                            return;
                        }
                        alertTitle = "";
                        alertText = LocalizedStrings.errorMessages[10];
                        updateScreen(22, null);
                        return;
                    case '\b':
                        if (account.getState() != 4) {
                            showEditForm(0, "");
                            return;
                        }
                        alertTitle = "";
                        alertText = LocalizedStrings.errorMessages[10];
                        updateScreen(22, null);
                        return;
                    case '\t':
                        if (account.getState() != 4) {
                            selectedDevice = activeList.getSelectedIndex();
                            if (selectedDevice >= 0) {
                                updateScreen(18, null);
                                return;
                            }
                            break;
                        }
                        alertTitle = "";
                        alertText = LocalizedStrings.errorMessages[10];
                        updateScreen(22, null);
                        return;
                    case '\n':
                    case '\u00b6':
                    case '\u00bb':
                    case '\u00d5':
                    case '\u00d6':
                        {
                            if ((action == '\u00b6' || action == '\u00bb') && activeList != null) {
                                savedSelection = activeList.getSelectedIndex();
                                savedScroll = activeList.getScrollOffset();
                            }
                            int selected;
                            if ((selected = activeList.getSelectedIndex()) > -1) {
                                String address = contacts[selected].getAddress();
                                boolean blocked = contacts[selected].isBlocked();
                                activeList.setMarked(selected, blocked);
                                int titleId;
                                int textId;
                                int popupId;
                                if (blocked) {
                                    titleId = 187;
                                    textId = 188;
                                    popupId = 990;
                                } else {
                                    titleId = 182;
                                    textId = 183;
                                    popupId = 991;
                                }
                                if (action != '\u00d5' && action != '\u00d6') {
                                    askConfirm = false;
                                }
                                actionPanel.addMenuItem((byte) 5, popupId, LocalizedStrings.uiLabels[titleId],
                                        new StringBuffer(String.valueOf(LocalizedStrings.uiLabels[textId])).append(" ").append(address).toString(),
                                        MsnUtils.combineCodePoint('\u0403', (byte) 1), MsnUtils.combineCodePoint('\u0404', (byte) 4), address);
                                updateScreen(screenState, null);
                                return;
                            }
                            break;
                        }
                    case '\u000b':
                        returnState = screenState;
                        updateScreen(8, null);
                        return;
                    case '\u000e':
                        switch (screenState) {
                            case 8:
                                {
                                    int[] values;
                                    ContactStore.alertSound = (values = activeList.getValues())[0];
                                    ContactStore.alertVibrate = values[1];
                                    // signed in, the list has no initial status and no auto sign-in row
                                    int shift = values.length < 6 ? 1 : 0;
                                    if (shift == 0) {
                                        ContactStore.initialStatus = values[2];
                                    }
                                    ContactStore.contactListView = values[3 - shift];
                                    ContactStore.showTimestamps = values[4 - shift];
                                    if (shift == 0 && (ContactStore.autoSignIn = values[5]) == 1) {
                                        ContactStore.initialStatus = 0;
                                        ContactStore.autoSignInProfile = selectedAccount + 1;
                                        MsnClient.setKeepAliveEnabled(true);
                                    } else if (shift == 0) {
                                        MsnClient.setKeepAliveEnabled(false);
                                    }
                                    commandAction(canvas.restoreCommand, canvas);
                                    if (ContactStore.autoSignIn == 1) {
                                        showDeletePrompt();
                                        return;
                                    }
                                    break actions;
                                }
                            case 19:
                                synchronized (statusSaveLock) {
                                    int statusChanged = 0;
                                    int nameChanged = 0;
                                    statusChoice = activeList.getSelectedIndex();
                                    if (statusChoice >= 3) {
                                        int status = entryIds[statusChoice - 3];
                                        statusChoice -= 3;
                                        if (status == 2) {
                                            status = 3;
                                        }
                                        if (account.changePresence((byte) status)) {
                                            statusChanged = 1;
                                        }
                                    }
                                    if (canvas.textField2 != null) {
                                        if (account.setDisplayName(canvas.textField2.getString())) {
                                            MsnUtils.statusTicks--;
                                            nameChanged = 1;
                                        }
                                    } else if (account.setDisplayName(account.getMyName())) {
                                        MsnUtils.statusTicks--;
                                        nameChanged = 1;
                                    }
                                    nameAndStatusChanged = nameChanged != 0 && statusChanged != 0;
                                    if (nameChanged != 0 || statusChanged != 0) {
                                        actionMode = 3;
                                        showOptionDialog(38, 190, 600, (byte) 2);
                                        MsnUtils.statusTicks++;
                                    }
                                    ContactStore.saveLanguage();
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    case '\u000f':
                        if (activeForm != null) {
                            activeForm.deleteChar();
                        }
                        if (activeForm != null && activeForm.getTextLength() == 0 && (draft == null || draft.length() == 0)) {
                            canvas.addAction('^', (byte) 4);
                            return;
                        }
                        break;
                    case '\u0010':
                        {
                            if (activeForm != null) {
                                activeForm.commitPendingChar();
                            }
                            canvas.clearCommands();
                            canvas.addAction('\u0017', (byte) 1);
                            canvas.addAction('\u007f', (byte) 2);
                            canvas.addAction('\u0005', (byte) 4);
                            canvas.setLabel(0, LocalizedStrings.uiLabels[16]);
                            canvas.setEditing(true);
                            activeInput = activeForm;
                            return;
                        }
                    case '\u0011':
                        updateScreen(21, null);
                        return;
                    case '\u0012':
                        if (account.getState() != 0 && screenState != 7 && screenState != 6) {
                            updateScreen(26, null);
                            return;
                        }
                        break;
                    case '\u0013':
                    case '\u00cc':
                        break dispatch;
                    case '\u0014':
                        if (screenState != 34) {
                            if (screenState == 27) {
                                pageIndex += argument > 0 ? 1 : -1;
                            } else {
                                int selected = activeList.getSelectedIndex();
                                if (screenState == 26) {
                                    for (int slot = 0; slot < contactArray.length; slot++) {
                                        if (slotUsed[slot] == 1 && contactArray[slot] == entries[selected]) {
                                            activeIndex = slot;
                                            break;
                                        }
                                    }
                                }
                                pageIndex = 0;
                            }
                            updateScreen(27, LocalizedStrings.uiLabels[202]);
                            return;
                        }
                        break;
                    case '\u0015':
                        if (isValidEmail(loginName) && password.length() != 0) {
                            processCommand(MsnUtils.combineCodePoint('J', (byte) 0), -1);
                            if (ContactStore.profiles[0].accountEnabled && contactArray != null) {
                                for (int slot = 0; slot < contactArray.length; slot++) {
                                    contactArray[slot] = null;
                                    slotUsed[slot] = 0;
                                    firstRows[slot] = 0;
                                }
                                canvas.clearCommands();
                                canvas.addAction('\u0016', (byte) 4);
                                canvas.setMode(5);
                                savedSelection = 0;
                                savedScroll = 0;
                                activeList = null;
                                if (ContactStore.profiles[0].accountEnabled) {
                                    account.setCallback(this);
                                    account.login(loginName, password);
                                    return;
                                }
                            }
                            break;
                        }
                        processCommand(MsnUtils.combineCodePoint('\u0002', (byte) 1), 0);
                        return;
                    case '\u0016':
                        switch (screenState) {
                            case 14:
                                if (account.getState() == 2 || canvas.progress() >= 50) {
                                    account.disconnect(false, true);
                                }
                                allowReconnect = false;
                                break;
                            case 16:
                                canvas.setMode(0);
                            case 47:
                                if (account.hasNewNotice) {
                                    account.hasNewNotice = false;
                                    account.wakeWaiters();
                                    updateScreen(14, (Object) null);
                                    return;
                                }
                                if (pendingSignIn) {
                                    pendingSignIn = false;
                                    processCommand(MsnUtils.combineCodePoint('\f', (byte) 0), 0);
                                    return;
                                }
                                updateScreen(account.isOnline() ? 15 : 31, (Object) null);
                            default:
                                return;
                            case 18:
                            case 33:
                            case 56:
                                updateScreen(previousState, null);
                                return;
                            case 19:
                                screenState = previousState;
                                updateScreen(previousState, null);
                                return;
                            case 24:
                                break;
                        }
                        account.closeSession(false);
                        if (MsnUtils.errorCode == 1 && MsnUtils.statusCode == 1) {
                            MsnUtils.statusCode = 0;
                        } else if (MsnUtils.errorCode == 0) {
                            MsnUtils.statusCode = 0;
                        }
                        if (ContactStore.profileCount() > 1) {
                            updateScreen(35, null);
                            return;
                        }
                        updateScreen(31, null);
                        return;
                    case '\u0017':
                    case '1':
                    case '\u007f':
                        switch (screenState) {
                            case 6:
                                if (activeList != null) {
                                    selectedRow = activeList.getSelectedIndex();
                                    updateScreen(6, null);
                                    return;
                                }
                                break actions;
                            case 18:
                                return;
                            case 19:
                                statusChoice = activeList.getSelectedIndex();
                                if (statusChoice == 1) {
                                    int next = MsnUtils.combineCodePoint('\u00d2', (byte) 0);
                                    statusChoice -= 3;
                                    processCommand(next, 0);
                                    return;
                                }
                                return;
                            case 20:
                                {
                                    int next = MsnUtils.combineCodePoint('\u0005', (byte) 4);
                                    decodeTokens(canvas.getInputText());
                                    activeForm.setContent(draft, buffer, draft.length());
                                    processCommand(next, 0);
                                    activeInput = null;
                                    return;
                                }
                            case 21:
                                {
                                    int selected = activeList.getSelectedIndex();
                                    String address = contacts[selected].getAddress();
                                    account.sendChatInvite(contactArray[activeIndex], address);
                                    updateScreen(previousState, joinNames(account.getEndpoints(contactArray[activeIndex])));
                                    contacts = null;
                                    return;
                                }
                            case 28:
                                askConfirm = false;
                                processCommand(19, 0);
                                return;
                            case 31:
                                {
                                    int focused = this.selector.getCurrentOption();
                                    this.selector.selectOption((byte) focused);
                                    processCommand(MsnUtils.combineCodePoint('J', (byte) 0), focused);
                                    return;
                                }
                            case 33:
                                selectedAccount = this.selector.getCurrentOption();
                                accountChanged = true;
                                if (currentAccount == this.selectedIndex) {
                                    ContactStore.profiles[0].loginName = "";
                                    ContactStore.profiles[0].password = "";
                                    ContactStore.profiles[0].savePassword = 0;
                                    ContactStore.profiles[0].defaultPolicy = 1;
                                    settings.saveProfile((byte) 1, -1, (byte) 0, "", "", (byte) 0, (byte) 1);
                                }
                                this.accountRows[this.selectedIndex][0] = "";
                                this.accountRows[this.selectedIndex][1] = "";
                                this.accountRows[this.selectedIndex][2] = "0";
                                this.accountRows[this.selectedIndex][3] = "0";
                                this.accountRows[this.selectedIndex][4] = "1";
                                settings.saveProfile((byte) 1, this.selectedIndex, (byte) 0, "", "", (byte) 0, (byte) 1);
                                if (ContactStore.autoSignInProfile == this.selectedIndex + 1) {
                                    ContactStore.autoSignInProfile = 0;
                                    settings.saveOptions((byte) ContactStore.language, (byte) ContactStore.theme, (byte) ContactStore.alertSound,
                                            (byte) ContactStore.contactListView, (byte) ContactStore.alertVibrate, (byte) ContactStore.autoSignInProfile,
                                            (byte) ContactStore.initialStatus, (byte) ContactStore.showTimestamps, (byte) ContactStore.autoSignIn,
                                            MsnUtils.isOldVersion() ? (int) (byte) ContactStore.version : ContactStore.version);
                                }
                                updateScreen(previousState, null);
                                return;
                            case 36:
                                processCommand(12, 0);
                                return;
                            case 37:
                                processCommand(10, 0);
                                updateScreen(15, null);
                                return;
                            case 50:
                                processCommand(1 == MsnUtils.errorCode ? 233 : 1, 0);
                                return;
                            case 56:
                                {
                                    StringBuffer inserted = new StringBuffer(getSelectedText());
                                    String text = activeForm.getText();
                                    Vector parts = activeForm.getImageIndices();
                                    int cursor = activeForm.getCursorPos();
                                    // Line breaks are escaped as "!%" in the inserted text
                                    for (int pos = 0; pos < inserted.length(); pos++) {
                                        if (inserted.charAt(pos) == '\n') {
                                            inserted.setCharAt(pos, '%');
                                            inserted.insert(pos, '!');
                                            pos++;
                                        }
                                    }
                                    int markers = 0;
                                    for (int pos = 0; pos < cursor; pos++) {
                                        if (text.charAt(pos) == '\uffff') {
                                            markers++;
                                        }
                                    }
                                    StringBuffer message;
                                    if ((message = new StringBuffer(applyEscapes(text, parts))).length() + inserted.length() < 256) {
                                        message.insert(cursor + extractTokens(message.toString(), 1, markers), inserted.toString());
                                        decodeTokens(message.toString());
                                        activeForm.setContent(draft, buffer, draft.length());
                                    }
                                    drafts[activeIndex] = activeForm.getText();
                                    draftMarks[activeIndex] = activeForm.getImageIndices();
                                    draft = "";
                                    updateScreen(previousState, joinNames(account.getEndpoints(contactArray[activeIndex])));
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    case 'F':
                        if (screenState == 27) {
                            processCommand(MsnUtils.combineCodePoint('\u0014', (byte) 0), -1);
                            return;
                        }
                        if (--groupIndex < 0) {
                            groupIndex = (byte) getDepth();
                        }
                        updateScreen(15, null);
                        return;
                    case 'G':
                        if (screenState == 27) {
                            processCommand(MsnUtils.combineCodePoint('\u0014', (byte) 0), 1);
                            return;
                        }
                        if (++groupIndex > getDepth()) {
                            groupIndex = 0;
                        }
                        updateScreen(15, null);
                        return;
                    case 'H':
                    case 'd':
                        {
                            if (screenState == 6) {
                                return;
                            }
                            if (screenState != 15 && screenState != 26) {
                                boolean appearOffline;
                                String text;
                                if (appearOffline = isAppearingOffline()) {
                                    text = LocalizedStrings.xmsnLabels[28];
                                } else if (action == 'd') {
                                    text = "<ding>";
                                } else {
                                    text = applyEscapes(activeForm.getText(), activeForm.getImageIndices());
                                }
                                if (text != null && text.length() != 0) {
                                    Link group = account.getSessionFor(contactArray[activeIndex]);
                                    Vector members = null;
                                    if (group != null) {
                                        members = group.getDevices();
                                    }
                                    int warning = 0;
                                    int deliverable = 1;
                                    if (group != null && members != null) {
                                        for (int index = 0; index < members.size(); index++) {
                                            Device member;
                                            if ((member = (Device) members.elementAt(index)).getStatus() == 2) {
                                                warning = 2;
                                            }
                                            if (!account.isInContactList(member)) {
                                                deliverable = 1;
                                                warning = 1;
                                            } else if (!member.isAvailable()) {
                                                deliverable = 0;
                                            }
                                        }
                                    } else {
                                        deliverable = contactArray[activeIndex].isPaused() ? 0 : 1;
                                    }
                                    int failed = 0;
                                    if (!appearOffline) {
                                        if (deliverable != 0) {
                                            failed = account.sendMessage(contactArray[activeIndex], text);
                                        }
                                        if (action == 'd') {
                                            text = LocalizedStrings.uiLabels[101];
                                        } else {
                                            activeForm.clear();
                                            canvas.addAction('^', (byte) 4);
                                        }
                                    }
                                    if (warning == 2 || deliverable == 0 || failed != 0) {
                                        String line = new StringBuffer(String.valueOf(text)).append("\r\n").toString();
                                        text = new StringBuffer(String.valueOf(line)).append(LocalizedStrings.uiLabels[40]).toString();
                                        activeForm.clear();
                                        drafts[activeIndex] = "";
                                        draftMarks[activeIndex].removeAllElements();
                                    }
                                    String[] lines;
                                    if (action != 'd' && !appearOffline) {
                                        String[] body;
                                        lines = new String[(body = MsnUtils.splitLines(text)).length + 1];
                                        String nickname = account.getMyName();
                                        lines[0] = new StringBuffer(String.valueOf('\u0001'))
                                                .append(MsnUtils.truncateTextWithSuffix(nickname, MsnUtils.defaultFont, LocalizedStrings.uiLabels[24], textWidth, true)).toString();
                                        for (int index = 0; index < body.length; index++) {
                                            lines[index + 1] = body[index];
                                        }
                                    } else {
                                        lines = MsnUtils.splitLines(new StringBuffer(String.valueOf('\u0002')).append(text)
                                                .toString());
                                    }
                                    addLines(lines, activeIndex, textWidth, MsnUtils.defaultFont);
                                    activeForm.setLines(tabbedChat[activeIndex], tabbedList[activeIndex], ContactStore.showTimestamps == 1);
                                    activeForm.clear();
                                    drafts[activeIndex] = "";
                                    draftMarks[activeIndex].removeAllElements();
                                    return;
                                }
                                return;
                            }
                            int next = MsnUtils.combineCodePoint('f', (byte) 1);
                            argument = 0;
                            command = next;
                            continue;
                        }
                    case 'I':
                        showStateScreen(null);
                        return;
                    case 'J':
                        if (returnToAccounts) {
                            previousState = 31;
                            screenState = 31;
                            returnToAccounts = false;
                        }
                        settings.storeSelection((byte) 1, (byte) this.selector.getCurrentOption());
                        switch (screenState) {
                            case 6:
                                if (activeList != null) {
                                    selectedRow = activeList.getSelectedIndex();
                                    updateScreen(6, null);
                                    break;
                                }
                                break actions;
                            case 8:
                                return;
                            case 15:
                                {
                                    int selected;
                                    if ((selected = activeList.getSelectedIndex()) >= 0
                                            && (!findContacts(contacts[selected].getAddress()).isEmpty() || account.getPresence() != 2)
                                            && account.getPresence() != 3) {
                                        processCommand(MsnUtils.combineCodePoint('\u0006', (byte) 0), 0);
                                        return;
                                    }
                                    break actions;
                                }
                            case 19:
                            case 21:
                                processCommand(MsnUtils.combineCodePoint('\u0017', (byte) 1), 0);
                                return;
                            case 26:
                                {
                                    int selected;
                                    if ((selected = activeList.getSelectedIndex()) >= 0) {
                                        int position = 0;
                                        int slot = 0;
                                        while (true) {
                                            if (slot < contactArray.length) {
                                                if (contactArray[slot] == null) {
                                                    slot++;
                                                    continue;
                                                }
                                                if (position != selected) {
                                                    position++;
                                                    slot++;
                                                    continue;
                                                }
                                            }
                                            if (slot == contactArray.length || findContacts(contactArray[slot].address).isEmpty() && account.getPresence() == 2
                                                    || account.getPresence() == 3) {
                                                break;
                                            }
                                            processCommand(MsnUtils.combineCodePoint('\u0006', (byte) 0), 0);
                                            return;
                                        }
                                    }
                                    break actions;
                                }
                            case 31:
                                return;
                            case 32:
                            case 35:
                                {
                                    int fieldIndex = ContactStore.columns * this.selector.getCurrentOption();
                                    String login = (String) accountFields.elementAt(fieldIndex);
                                    String pass = (String) accountFields.elementAt(fieldIndex + 1);
                                    if (isBlankOrDefault(login)) {
                                        return;
                                    }
                                    accountEdited = true;
                                    pickedAccount = this.selector.getCurrentOption();
                                    this.selectedIndex = argument;
                                    if (isValidEmail(login) && isValidUserName(pass)) {
                                        int profile = mode2 == 1 ? 0 : 1;
                                        ContactStore.profiles[profile].loginName = login;
                                        ContactStore.profiles[profile].password = pass;
                                        String saveFlag = (String) accountFields.elementAt(fieldIndex + 2);
                                        ContactStore.profiles[profile].savePassword = saveFlag.compareTo("0") == 0 ? 0 : 1;
                                        String extraFlag = (String) accountFields.elementAt(fieldIndex + 3);
                                        ContactStore.profiles[profile].loginFlag = extraFlag.compareTo("0") == 0 ? 0 : 1;
                                        ContactStore.profiles[profile].accountEnabled = true;
                                        if (screenState == 35) {
                                            settings.signIn(state);
                                            return;
                                        }
                                        updateScreen(31, null);
                                        return;
                                    }
                                    if (isValidEmail(login)) {
                                        showStateScreen(null);
                                        return;
                                    }
                                    break actions;
                                }
                            default:
                                break;
                        }
                        return;
                    case 'N':
                        showStateScreen(null);
                        return;
                    case '^':
                        updateScreen(15, null);
                        return;
                    case 'f':
                    case 'i':
                        mode2 = 1;
                        updateScreen(32, null);
                        return;
                    case 'j':
                        if (screenState == 56) {
                            canvas.keyPressed(42);
                            return;
                        }
                        accountEdited = false;
                        this.selectedIndex = this.selector.getCurrentOption();
                        showStateScreen(null);
                        return;
                    case 'k':
                        {
                            this.selectedIndex = this.selector.getCurrentOption();
                            if (!isBlankOrDefault(this.accountRows[this.selectedIndex][0])) {
                                updateScreen(33, null);
                                return;
                            }
                            break;
                        }
                    case 'l':
                        settings.shutdown();
                        return;
                    case 'm':
                        if (activeForm != null) {
                            if (activeForm.getText() != null && activeForm.getText().length() != 0) {
                                canvas.addAction('\u000f', (byte) 4);
                                return;
                            }
                            canvas.addAction('^', (byte) 4);
                            return;
                        }
                        break;
                    case '~':
                        pageIndex = 0;
                        selectionCaptured = false;
                        updateScreen(34, LocalizedStrings.uiLabels[202]);
                        return;
                    case '\u009a':
                        {
                            int choice = this.selector.isFirstOption();
                            int next = 0;
                            switch (choice) {
                                case 1:
                                    next = 105;
                                    break;
                                default:
                                    break;
                            }
                            processCommand(MsnUtils.combineCodePoint((char) next, (byte) 1), 0);
                            return;
                        }
                    case '\u00f8':
                        MsnClient.setShowMsgToUser(true);
                        account.onNetworkChange(true);
                    case '\u009f':
                    case '\u00f6':
                    case '\u0403':
                        handleDialogResult();
                        return;
                    case '\u00a0':
                    case '\u00f9':
                    case '\u0404':
                        handleDialogCancel();
                        return;
                    case '\u00ad':
                    case '\u00ee':
                        {
                            account.closeSession(false);
                            confirmed = true;
                            settings.shutdown();
                            MsnUtils.messageBuffer[7] = "Y";
                            saveStatistics();
                            if (ContactStore.profiles[0].account.isOnline()) {
                                handleEvent((byte) 26, (Object) null);
                                return;
                            }
                            ActionMenu.openUrl(appName, MsnUtils.getMidlet());
                            return;
                        }
                    case '\u00b8':
                        showStateScreen(new Integer(5));
                        return;
                    case '\u00b9':
                        {
                            showOptionDialog(36, 208, 300, (byte) 2);
                            account.refreshContactList();
                            return;
                        }
                    case '\u00c4':
                        {
                            pendingSignIn = false;
                            allowReconnect = true;
                            int row = this.selector.getCurrentOption();
                            fromHighlight = true;
                            if (row < 0) {
                                row = 0;
                            }
                            int needsEdit = 0;
                            if (this.accountRows[row][0].length() == 0) {
                                needsEdit = 1;
                            }
                            if (MsnUtils.errorCode == 0 && (this.accountRows[row][1] == null || this.accountRows[row][1].length() == 0) && !passwordEntered) {
                                needsEdit = 1;
                            }
                            if (needsEdit != 0) {
                                processCommand(MsnUtils.combineCodePoint('\u00d7', (byte) 0), this.selector.getCurrentOption());
                                return;
                            }
                            if (autoSave && ContactStore.autoSignInProfile == row + 1) {
                                Form form;
                                (form = new Form(LocalizedStrings.uiLabels[43])).append(LocalizedStrings.errorMessages[57]);
                                if (!skipAutoLoginWarning) {
                                    form.addCommand(canvas.exitCommand);
                                    form.setCommandListener(this);
                                    MsnUtils.getDisplay().setCurrent(form);
                                    return;
                                }
                                skipAutoLoginWarning = false;
                                commandAction(canvas.exitCommand, canvas);
                                return;
                            }
                            if (canceled) {
                                showClearConfirm();
                                return;
                            }
                            // Join the dotted version parts into one number
                            String version = MsnUtils.getAppVersion();
                            String digits = "";
                            for (int part = 0; part < 3; part++) {
                                int indexOf;
                                if ((indexOf = version.indexOf(".")) != -1) {
                                    digits = new StringBuffer(String.valueOf(digits)).append(version.substring(0, indexOf))
                                            .toString();
                                    version = version.substring(indexOf + 1);
                                } else {
                                    digits = new StringBuffer(String.valueOf(digits)).append(version).toString();
                                }
                            }
                            int parseInt;
                            if ((parseInt = Integer.parseInt(digits)) != ContactStore.version) {
                                ContactStore.version = parseInt;
                                showConfirmSave();
                                return;
                            }
                            currentAccount = row;
                            ContactStore.profiles[0].loginName = this.accountRows[currentAccount][0];
                            ContactStore.profiles[0].password = this.accountRows[currentAccount][1];
                            ContactStore.profiles[0].savePassword = Integer.parseInt(this.accountRows[currentAccount][2]);
                            ContactStore.profiles[0].loginFlag = Integer.parseInt(this.accountRows[currentAccount][3]);
                            ContactStore.profiles[0].accountEnabled = true;
                            settings.storeSelection((byte) 1, (byte) currentAccount);
                            settings.saveProfile((byte) 1, -1, (byte) ContactStore.profiles[0].savePassword, ContactStore.profiles[0].loginName,
                                    ContactStore.profiles[0].password, (byte) ContactStore.profiles[0].loginFlag, defaultPolicy);
                            resetChats();
                            for (int slot = 0; slot < contactArray.length; slot++) {
                                contactArray[slot] = null;
                                slotUsed[slot] = 0;
                                firstRows[slot] = 0;
                            }
                            updateScreen(14, null);
                            canvas.clearCommands();
                            canvas.addAction('\u0016', (byte) 4);
                            account.setCallback(this);
                            account.login(ContactStore.profiles[0].loginName, ContactStore.profiles[0].password);
                            if (Integer.parseInt(this.accountRows[currentAccount][2]) == 0) {
                                this.accountRows[row][1] = "";
                            }
                            passwordEntered = false;
                            MsnUtils.getDisplay().setCurrent(canvas);
                            return;
                        }
                    case '\u00c5':
                    case '\u00d7':
                        if (action == '\u00c5') {
                            fromHighlight = false;
                        }
                        if (argument != 0) {
                            this.selectedIndex = argument;
                        } else if (fromHighlight) {
                            this.selectedIndex = this.selector.getCurrentOption();
                        } else {
                            this.selectedIndex = this.selector.getCurrentOption();
                        }
                        showEditForm(!isBlankOrDefault(this.accountRows[this.selectedIndex][0]) ? 1 : 0, "");
                        return;
                    case '\u00c6':
                        showSettingsForm();
                        return;
                    case '\u00ca':
                        {
                            int next;
                            switch (screenState) {
                                case 15:
                                    next = MsnUtils.combineCodePoint('~', (byte) 0);
                                    break;
                                case 26:
                                    next = MsnUtils.combineCodePoint('\u0014', (byte) 0);
                                    break;
                                default:
                                    return;
                            }
                            processCommand(next, 0);
                            return;
                        }
                    case '\u00cd':
                    case '\u00d4':
                        actionPanel.removeSelected();
                        processCommand(MsnUtils.combineCodePoint('\u0005', (byte) 1), 0);
                        if (actionPanel.isEmpty()) {
                            MsnUtils.getDisplay().setCurrent(canvas);
                        }
                        updateScreen(previousState, null);
                        return;
                    case '\u00d2':
                        showStateScreen(new Integer(6));
                        return;
                    case '\u00d3':
                        activeIndex = activeList.getSelectedIndex();
                        if (activeIndex > -1) {
                            updateScreen(49, null);
                            return;
                        }
                        break;
                    case '\u00d8':
                        if (screenState == 20) {
                            QueuedSubscriber chat;
                            (chat = contactArray[activeIndex]).setVisible(false);
                            return;
                        }
                        break;
                    case '\u00e4':
                        exiting = true;
                        MsnMIDlet.quitApp();
                        return;
                    case '\u00e8':
                        actionPanel.removeSelected();
                        processCommand(MsnUtils.combineCodePoint('\u0005', (byte) 1), 0);
                        if (actionPanel.isEmpty()) {
                            MsnUtils.getDisplay().setCurrent(canvas);
                        }
                        updateScreen(previousState, null);
                        return;
                    case '\u00e9':
                        MsnUtils.errorCode = 1;
                        break syncLogin;
                    case '\u00ec':
                        {
                            ChatCanvas.busyCount--;
                            canvas.setDirty(false);
                            activeInput = null;
                            previousChat = activeIndex;
                            activeIndex = lastIncomingChat < 0 ? 0 : lastIncomingChat;
                            QueuedSubscriber chat;
                            if ((chat = contactArray[activeIndex]) != null) {
                                chat.setVisible(false);
                                updateScreen(20, decodeSymbols(new StringBuffer("[").append(account.getContactNames(contactArray[activeIndex].address)).append("]")
                                        .toString()));
                                return;
                            }
                            break;
                        }
                    case '\u00ed':
                        ChatCanvas.busyCount--;
                        canvas.setDirty(false);
                        updateScreen(screenState, null);
                        canvas.popupShown = false;
                        return;
                    case '\u00f0':
                        {
                            int selected;
                            if ((selected = this.selector.getCurrentOption()) == -1) {
                                ContactStore.profiles[0].accountEnabled = this.selector.getCheckedState((byte) 0) != 0;
                                if (ContactStore.profiles.length > 1) {
                                    ContactStore.profiles[1].accountEnabled = this.selector.getCheckedState((byte) 1) != 0;
                                }
                                settings.saveProfiles();
                                return;
                            }
                            if (!isBlankOrDefault(this.accountRows[selected][0])) {
                                this.selector.selectOption((byte) selected);
                                processCommand(196, 0);
                                return;
                            }
                            mode2 = selected == 0 ? 1 : 0;
                            processCommand(MsnUtils.combineCodePoint('\u00c5', (byte) 0), this.selector.getCurrentOption());
                            return;
                        }
                    case '\u00f5':
                        MsnClient.setShowMsgToUser(true);
                        account.onNetworkChange(true);
                        return;
                    case '\u00fa':
                        updateScreen(56, null);
                        return;
                    case '\u0400':
                        actionPanel.reset();
                        MsnUtils.getDisplay().setCurrent(canvas);
                        updateScreen(screenState == 14 ? 31 : screenState, null);
                        return;
                    case '\u0401':
                    case '\u0402':
                        {
                            int popupId = actionPanel.getSelectedId();
                            String input = (String) actionPanel.getItemData(popupId);
                            actionPanel.removeSelected();
                            if (action == '\u0401') {
                                if (groupIndex == getDepth()) {
                                    groupIndex = 0;
                                }
                                if (groupIndex >= account.getGroupCount()) {
                                    groupIndex = 0;
                                }
                                account.selectGroup(groupIndex);
                                actionMode = 1;
                                showOptionDialog(26, 190, 600, (byte) 2);
                                account.addContact(input);
                                return;
                            }
                            actionMode = 2;
                            showOptionDialog(33, 190, 600, (byte) 2);
                            account.blockContact(input);
                            updateScreen(screenState, null);
                            return;
                        }
                    case '\u0405':
                        {
                            if (LocalizedStrings.helpText == null) {
                                LocalizedStrings.loadHelp(LocalizedStrings.getLanguage());
                            }
                            actionPanel.removeSelected();
                            int popupId = actionPanel.addMenuItem((byte) 1, 896, LocalizedStrings.helpText[0][13], LocalizedStrings.helpText[1][13], -1,
                                    MsnUtils.combineCodePoint('\u0404', (byte) 4), null);
                            actionPanel.hideItem(popupId);
                            updateScreen(screenState, null);
                            return;
                        }
                    case '\u0406':
                        handleDialogResult();
                        return;
                    case '\u0407':
                        selectedAccount = this.selector.getCurrentOption();
                        accountChanged = true;
                    case '\u040a':
                        handleDialogCancel();
                        break;
                    case '\u0408':
                        handleDialogResult();
                        return;
                    case '\u0409':
                        handleDialogResult();
                        return;
                    default:
                        break;
                }
                return;
            }
            MsnUtils.statusCode = MsnUtils.errorCode;
            break;
        }
        fromHighlight = false;
        deactivateChat();
        if (action == '\u0001' || action == '\u00e9' || action == '\f') {
            saveSysInfo();
        }
        handleAction(action, MsnUtils.getByteFromCode(command));
    }

    public final void handleEvent(byte event, Object arg) {
        if (activeList != null) {
            savedSelection = activeList.getSelectedIndex();
            savedScroll = activeList.getScrollOffset();
        }

        switch (event) {
            case 0:
                Integer chatArg = (Integer) arg;
                canvas.setProgress(chatArg.intValue());
                break;
            case 1:
                if (arg instanceof String) {
                    MsnUtils.messageBuffer[6] = "2";
                    alertTitle = LocalizedStrings.uiLabels[33];
                    alertText = ((String) arg) + " : " + currentText;
                    updateScreen(22, null);
                    currentText = "";
                    break;
                }
                int chatResult = ((Integer) arg).intValue();
                if (chatResult == 0) {
                    updateScreen(account.pollCounter == 0 ? 47 : 14, null);
                    break;
                }
                pendingSignIn = true;
                switch (chatResult) {
                    case 26:
                        break;
                    case 29:
                        handleEvent((byte) 45, arg);
                        break;
                    case 30:
                    case 38:
                        Vector params = new Vector(1);
                        params.addElement(arg);
                        handleEvent((byte) 5, params);
                        break;
                    case 36:
                    case 2003:
                    case 2014:
                        String msg = chatResult == 36
                                ? LocalizedStrings.errorMessages[chatResult]
                                : (LocalizedStrings.errorMessages[67] + MsnUtils
                                        .buildErrorText(chatResult));
                        askConfirm = chatResult == 36
                                ? false
                                : askConfirm;
                        actionPanel.addMenuItem((byte) 0,
                                997,
                                LocalizedStrings.uiLabels[34], msg, -1,
                                MsnUtils.combineCodePoint('\u0400', (byte) 4), null);
                        updateScreen(screenState, null);
                        break;
                    case 2001:
                    case 2002:
                    case 2004:
                    case 2005:
                    case 3000:
                    case 3006:
                    case 3007:
                    case 3009:
                    case 7000:
                    case 8001:
                    case 8002:
                    case 8003:
                    case 8006:
                    case 8008:
                    case 8009:
                        MsnUtils.messageBuffer[6] = "1";
                        alertTitle = LocalizedStrings.uiLabels[34];
                        switch (chatResult) {
                            case 2001:
                                MsnUtils.messageBuffer[6] = "2";
                                alertTitle = LocalizedStrings.uiLabels[33];
                                alertText = LocalizedStrings.errorMessages[65];
                                break;
                            case 2002:
                                MsnUtils.messageBuffer[6] = "2";
                                alertText = LocalizedStrings.errorMessages[66];
                                break;
                            case 2004:
                                alertText = LocalizedStrings.errorMessages[68];
                                break;
                            case 2005:
                                alertText = LocalizedStrings.errorMessages[69];
                                break;
                            case 3000:
                                alertText = LocalizedStrings.errorMessages[76];
                                break;
                            case 3006:
                                alertText = LocalizedStrings.errorMessages[81];
                                break;
                            case 3007:
                                MsnUtils.messageBuffer[6] = "2";
                                alertTitle = LocalizedStrings.uiLabels[33];
                                alertText = LocalizedStrings.errorMessages[65];
                                break;
                            case 3009:
                                MsnUtils.messageBuffer[6] = "2";
                                alertText = LocalizedStrings.errorMessages[83];
                                break;
                            case 7000:
                                alertText = LocalizedStrings.errorMessages[80];
                                break;
                            case 8001:
                                alertText = LocalizedStrings.errorMessages[85];
                                break;
                            case 8002:
                                alertText = LocalizedStrings.errorMessages[86];
                                break;
                            case 8003:
                                alertText = LocalizedStrings.errorMessages[90];
                                break;
                            case 8006:
                                alertText = LocalizedStrings.errorMessages[87];
                                break;
                            case 8008:
                                alertTitle = LocalizedStrings.uiLabels[34];
                                alertText = LocalizedStrings.errorMessages[95];
                                break;
                            case 8009:
                                alertTitle = LocalizedStrings.uiLabels[34];
                                alertText = LocalizedStrings.errorMessages[96];
                                break;
                            default:
                                alertText = "";
                                break;
                        }
                        alertText += MsnUtils.buildErrorText(chatResult);
                        actionPanel.reset();
                        MsnUtils.getDisplay().setCurrent(canvas);
                        updateScreen(22, null);
                        break;
                    default:
                        MsnUtils.messageBuffer[6] = "1";
                        alertTitle = LocalizedStrings.uiLabels[34];
                        alertText = LocalizedStrings.errorMessages[chatResult];
                        updateScreen(22, null);
                        break;
                }
                break;
            case 2:
            case 29:
                int roster;
                if ((roster = ((Integer) arg).intValue()) == 0) {
                    if (event == 2) {
                        MsnUtils.messageBuffer[6] = "0";
                        canvas.resetInput();
                        canvas.setEnabled(false);
                    }
                    updateScreen(screenState == 20 && activeIndex >= 0
                            ? screenState
                            : 15, null);
                    canvas.refresh();
                    break;
                }
                // the same error twice in a row is shown only once
                if (roster == lastRosterError) {
                    lastRosterError = -1;
                    return;
                }
                lastRosterError = roster;
                Vector rosterParams = new Vector(1);
                if (roster == 30 || roster == 27) {
                    rosterParams.addElement(arg);
                    handleEvent((byte) 5, rosterParams);
                    return;
                }
                alertTitle = LocalizedStrings.uiLabels[35];
                alertText = LocalizedStrings.errorMessages[roster];
                updateScreen(22, null);
                break;
            case 3:
                if ((roster = ((Integer) arg).intValue()) != 0) {
                    MsnUtils.messageBuffer[6] = "2";
                    alertTitle = LocalizedStrings.uiLabels[36];
                    alertText = LocalizedStrings.errorMessages[roster];
                    updateScreen(22, null);
                    break;
                }
                updateScreen(15, null);
                break;
            case 5:
                actionMode = 0; // reset
                Vector vDelContact = (Vector) arg;
                int ret = ((Integer) vDelContact.elementAt(0)).intValue();
                String userName = ret == 0
                        ? (String) vDelContact.elementAt(1)
                        : "";
                String retMsg = ret == 0
                        ? LocalizedStrings.uiLabels[191]
                        : LocalizedStrings.errorMessages[ret];
                actionPanel.addMenuItem((byte) 4,
                        998,
                        LocalizedStrings.xmsnLabels[26],
                        userName + " " + retMsg,
                        MsnUtils.combineCodePoint('\u00cd', (byte) 1),
                        -1, null);
                actionPanel.dismissTop();
                updateScreen(screenState, null);
                break;
            case 6:
                actionMode = 0;
                Vector vUpdateContact = (Vector) arg;
                int retUpd = ((Integer) vUpdateContact.elementAt(0)).intValue();
                String userNameUpd = retUpd == 0
                        ? (String) vUpdateContact.elementAt(1)
                        : "";
                String retMsgUpd = retUpd == 0
                        ? new StringBuffer(" ")
                                .append(LocalizedStrings.uiLabels[blockOnDelete ? 200 : 199]).toString()
                        : LocalizedStrings.errorMessages[7];
                blockOnDelete = retUpd == 0
                        ? false
                        : blockOnDelete;
                actionPanel.addMenuItem((byte) 4,
                        994,
                        LocalizedStrings.xmsnLabels[32],
                        userNameUpd + " " + retMsgUpd,
                        MsnUtils.combineCodePoint('\u00d4', (byte) 1),
                        -1, null);
                actionPanel.dismissTop();
                updateScreen(screenState, null);
                break;
            case 7:
                actionMode = 0;
                if (!blockOnDelete) {
                    Vector vAddContact = (Vector) arg;
                    int retAdd = ((Integer) vAddContact.elementAt(0)).intValue();
                    String userNameAdd = retAdd == 0
                            ? (String) vAddContact.elementAt(1)
                            : "";
                    String retMsgAdd = retAdd == 0
                            ? LocalizedStrings.uiLabels[206]
                            : LocalizedStrings.errorMessages[6];
                    actionPanel.addMenuItem((byte) 4,
                            993,
                            LocalizedStrings.xmsnLabels[33],
                            userNameAdd + " " + retMsgAdd,
                            MsnUtils.combineCodePoint('\u0403', (byte) 1),
                            -1, null);
                    actionPanel.dismissTop();
                    updateScreen(screenState, null);
                }
                break;
            case 9:
                switch (screenState) {
                    case 15:
                    case 49:
                        refreshScreen(screenState);
                        break;
                }
                break;
            case 10:
                Vector vec = (Vector) arg;
                final String from = (String) vec.elementAt(1);
                final String message = (String) vec.elementAt(2);
                if (from == null || message == null) {
                    break;
                }
                if (from.length() == 0 || message.length() == 0) {
                    break;
                }
                canvas.setSenderName(from);
                canvas.setMessageText(message);

                int index = -1;
                boolean lastContact = true;
                if (vec.size() > 4) {
                    lastContact = ((Boolean) vec.elementAt(4)).booleanValue();
                }
                QueuedSubscriber sub = (QueuedSubscriber) vec
                        .elementAt(0);
                for (int i = 0; i < contactArray.length; i++) {
                    if (contactArray[i] == sub) {
                        index = i;
                        break;
                    }
                }

                if (index == -1) {
                    for (int i = 0; i < contactArray.length; i++) {
                        if (contactArray[i] != null) {
                            if (contactArray[i].address
                                    .equals(sub.address)) {
                                index = i;
                                break;
                            }
                        }
                    }
                }

                // no open conversation with this sender yet
                if (index < 0) {
                    index = findFreeSlot();
                    if (index < 0) {
                        alertTitle = LocalizedStrings.uiLabels[25];
                        alertText = LocalizedStrings.uiLabels[26];
                        account.sendMessage((QueuedSubscriber) vec
                                .elementAt(0),
                                LocalizedStrings.uiLabels[96]);
                        updateScreen(22, null);
                        return;
                    }
                    contactArray[index] = sub;
                }
                lastIncomingChat = index;
                String[] lines;
                String[] text = MsnUtils.splitLines(message);

                lines = new String[text.length + 1];
                // x03 for From:
                lines[0] = new StringBuffer(String.valueOf((char)0x03))
                        .append(MsnUtils.truncateTextWithSuffix(from, MsnUtils.defaultFont,
                                LocalizedStrings.uiLabels[24], textWidth, true))
                        .toString();

                for (int i = 0; i < text.length; i++) {
                    lines[i + 1] = text[i];
                }

                // Under updateScreen's lock: a change of screen between showing the message in the open
                // conversation and choosing how to show it would turn it into a new-message notice as well.
                // The reply for a full history is sent after the lock: a send may wait for outQueue, which the
                // sender thread holds while it calls updateScreen.
                boolean added;
                synchronized (this) {
                    added = addLines(lines, index, textWidth, MsnUtils.defaultFont);
                    if (added && index == activeIndex && screenState == 20) {
                        canvas.setDirty(false);
                        activeForm.setLines(tabbedChat[index], tabbedList[index], ContactStore.showTimestamps == 1);
                        if (activeForm.isAtEnd()) {
                            lastContact = false;
                        }
                        if (lastContact) {
                            sub.setVisible(true);
                        }
                    }
                    else if (added) {
                        if (lastContact) {
                            activeInput = activeForm;
                            sub.setVisible(true);
                            ChatCanvas.busyCount = 1;
                            if (screenState == 20) {
                                if (contactArray[activeIndex] != null)
                                    if (activeForm != null) {
                                        drafts[activeIndex] = activeForm.getText();
                                        draftMarks[activeIndex] = activeForm
                                                .getImageIndices();
                                    }
                            }
                            canvas.setDirty(true);
                            canvas.scrollX = 32768;
                            canvas.scrollY = 32768;
                            if (canvas.rowOffsets != null) {
                                for (int i = 0; i < 30; i++)
                                    canvas.rowOffsets[i] = 32768;
                            }
                            canvas.clearCommands();
                            canvas.addAction('\u00ec', (byte) 1);
                            canvas.addAction('\u00ed', (byte) 4);
                        }
                        if (screenState == 20) {
                            if ((!canvas.isSelectionActive()) && index == activeIndex) {
                                updateScreen(screenState,
                                        account
                                                .getContactName(contactArray[activeIndex].address));
                            }
                            else {
                                canvas.dirtyFlag = account.isSessionActive();
                            }
                        }
                        else {
                            if (screenState != 28 && !canvas.isInputActive()) {
                                updateScreen(screenState, null);
                            }
                            else {
                                canvas.dirtyFlag = account.isSessionActive();
                            }
                        }
                    }
                }
                if (!added) {
                    account.sendMessage(contactArray[index],
                            LocalizedStrings.uiLabels[96]);
                    return;
                }
                refreshScreen(26);
                try {
                    MsnUtils.vibrate();
                    canvas.getSound().play(0);
                }
                catch (Exception e) {
                }
                break;
            case 14:
                updateScreen(47, null);
                break;
            case 17:
            case 19:
            case 20:
            case 25:
            case 38:
            case 44:
            case 48:
            case 50:
            case 52:
            case 57:
            case 60: {
                Vector params = (Vector) arg;
                String chatMessage = (String) params.elementAt(1);
                String showMsg = chatMessage;
                int contactIndex = -1;

                boolean contactFound = false;
                QueuedSubscriber subFound = (QueuedSubscriber) params
                        .elementAt(0);
                for (int i = 0; i < contactArray.length; i++) {
                    if (slotUsed[i] == 1) {
                        if (contactArray[i] == subFound) {
                            contactIndex = i;
                            contactFound = true;
                            break;
                        }
                    }
                }

                if (!contactFound) {
                    for (int i = 0; i < contactArray.length; i++) {
                        if (slotUsed[i] == 0) {
                            slotUsed[i] = 1;
                            contactArray[i] = subFound;
                            contactIndex = i;
                            contactFound = true;
                            break;
                        }
                    }
                }

                if (!contactFound) {
                    return;
                }

                if (contactIndex == activeIndex && screenState == 20) {
                    contactArray[activeIndex].address = joinNames(account
                            .getEndpoints(contactArray[activeIndex]));
                    canvas.setLabel(0, decodeSymbols(formatList(account
                            .getEndpoints(contactArray[activeIndex]))));
                }

                if (event == 44) {
                    showMsg += LocalizedStrings.uiLabels[206];
                }
                else if (event == 17) {
                    showMsg += LocalizedStrings.uiLabels[38];
                }
                else if (event == 25) {
                    showMsg = LocalizedStrings.errorMessages[10];
                }
                else if (event == 19) {
                    showMsg += LocalizedStrings.uiLabels[39];
                }
                else if (event == 38) {
                    showMsg += LocalizedStrings.uiLabels[134];
                }
                else if (event == 50) {
                    showMsg = LocalizedStrings.xmsnLabels[37]
                            + chatMessage;
                }
                else if (event == 52) {
                    showMsg = LocalizedStrings.uiLabels[229]
                            + chatMessage
                            + LocalizedStrings.uiLabels[230];
                }
                else if (event == 57
                        || event == 48) {
                    showMsg = LocalizedStrings.uiLabels[40];
                    if (activeForm != null && contactIndex == activeIndex) {
                        activeForm.clear();
                    }
                    drafts[contactIndex] = "";
                    draftMarks[contactIndex].removeAllElements();
                }
                else if (event == 60) {
                    showMsg = "";
                    int len = params.size();
                    for (int i = 1; i < len; i++) {
                        showMsg += (LocalizedStrings.errorMessages[58]
                                + (String) ((Vector) arg).elementAt(i)
                                + "\r\n");
                    }
                    if (activeForm != null && contactIndex == activeIndex) {
                        activeForm.clear();
                    }
                    drafts[contactIndex] = "";
                    draftMarks[contactIndex].removeAllElements();
                }
                else {
                    showMsg = "";
                }
                addLines(MsnUtils.splitLines(showMsg),
                        contactIndex, textWidth, MsnUtils.defaultFont);
                if (activeForm != null && contactIndex == activeIndex && screenState == 20) {
                    activeForm.setLines(tabbedChat[contactIndex], tabbedList[contactIndex], ContactStore.showTimestamps == 1);
                }
                refreshScreen(26);
                break;
            }
            case 18: {
                int code = -1;
                boolean retry = false;
                String notice;
                if (event == 57) {
                    Device device = (Device) arg;
                    notice = LocalizedStrings.errorMessages[48] + device.getName()
                            + LocalizedStrings.errorMessages[49];
                } else {
                    switch (code = ((Integer) arg).intValue()) {
                        case 2001:
                            notice = LocalizedStrings.errorMessages[65] + MsnUtils.buildErrorText(code);
                            break;
                        case 2007:
                            notice = LocalizedStrings.errorMessages[64] + MsnUtils.buildErrorText(code);
                            break;
                        case 2008:
                            notice = LocalizedStrings.errorMessages[71] + MsnUtils.buildErrorText(code);
                            break;
                        case 2009:
                            notice = LocalizedStrings.errorMessages[72] + MsnUtils.buildErrorText(code);
                            break;
                        case 9000:
                        case 9001:
                            notice = LocalizedStrings.errorMessages[66] + MsnUtils.buildErrorText(code);
                            break;
                        default:
                            notice = LocalizedStrings.errorMessages[code];
                            break;
                    }
                    byte state = account.getState();
                    if (2 != state && state != 0 && (5 != state || !MsnClient.isLoggedIn())) {
                        retry = false;
                    } else if (9000 == code) {
                        retry = true;
                    }
                }
                if (9000 == code && retry) {
                    String prompt = LocalizedStrings.errorMessages[92];
                    actionPanel.screen = canvas;
                    actionPanel.removeSelected();
                    int dialogId = actionPanel.addMenuItem((byte) 1, 884, LocalizedStrings.uiLabels[25], prompt,
                            MsnUtils.combineCodePoint('\u009f', (byte) 1),
                            MsnUtils.combineCodePoint('\u00a0', (byte) 4), null);
                    actionPanel.hideItem(dialogId);
                    lastSelected = dialogId;
                } else {
                    actionPanel.addMenuItem((byte) 5, 893, LocalizedStrings.xmsnLabels[12], notice,
                            MsnUtils.combineCodePoint('\u0403', (byte) 1), -1, null);
                }
                actionPanel.dismissTop();
                updateScreen(screenState, null);
                if (2007 == code) {
                    resetTimeOutLog(MsnUtils.logBuffer);
                }
                break;
            }
            case 21:
                canvas.setPrompt((String) arg);
                break;
            case 26:
                errorHeader = LocalizedStrings.uiLabels[12];
                alertTitle = "";
                alertText = LocalizedStrings.uiLabels[135];
                updateScreen(30, null);
                break;
            case 27:
                if (!exiting) {
                    if (confirmed) {
                        ActionMenu.openUrl(appName, MsnUtils.getMidlet());
                    }
                    else {
                        actionPanel.reset();
                        screenState = 31;
                        previousState = screenState;
                        updateScreen(screenState, null);
                        MsnUtils.getDisplay().setCurrent(canvas);
                    }
                }
                break;
            case 39:
                actionMode = 0; // reset
                Vector vLogContact = (Vector) arg;
                int retLog = ((Integer) vLogContact.elementAt(0)).intValue();
                String userNameLog = retLog == 0
                        ? (String) vLogContact.elementAt(1)
                        : "";
                String retMsgLog = retLog == 0
                        ? LocalizedStrings.uiLabels[207]
                        : LocalizedStrings.errorMessages[6];
                actionPanel.addMenuItem((byte) 4,
                        992,
                        LocalizedStrings.xmsnLabels[34],
                        userNameLog + " " + retMsgLog,
                        MsnUtils.combineCodePoint('\u0403', (byte) 1),
                        -1, null);
                actionPanel.dismissTop();
                updateScreen(screenState, null);
                break;
            case 43:

                String item = (String) arg;
                actionPanel.addMenuItem((byte) 5,
                        999,
                        LocalizedStrings.xmsnLabels[25],
                        new StringBuffer(String.valueOf(item)).append(" ").append(LocalizedStrings.xmsnLabels[24]).toString(),
                        MsnUtils.combineCodePoint('\u0401', (byte) 1),
                        MsnUtils.combineCodePoint('\u0402', (byte) 4),
                        item);
                updateScreen(screenState, null);
                break;

            case 45: {
                int code = ((Integer) arg).intValue();
                if (-1 != actionPanel.getSelectedId() && 2012 != code && 2013 != code) {
                    actionMode = 0;
                    code = 59;
                }
                String notice;
                switch (code) {
                    case 2000:
                        notice = LocalizedStrings.errorMessages[64] + MsnUtils.buildErrorText(code);
                        break;
                    case 2010:
                        notice = LocalizedStrings.errorMessages[73] + MsnUtils.buildErrorText(code);
                        break;
                    case 2011:
                        notice = LocalizedStrings.errorMessages[73] + MsnUtils.buildErrorText(code);
                        break;
                    case 2012:
                        notice = LocalizedStrings.errorMessages[74] + MsnUtils.buildErrorText(code);
                        break;
                    case 2013:
                        notice = LocalizedStrings.errorMessages[75] + MsnUtils.buildErrorText(code);
                        break;
                    default:
                        notice = LocalizedStrings.errorMessages[code];
                        break;
                }
                actionPanel.dismissTop();
                byte state = account.getState();
                boolean offline = false;
                if (2 != state && state != 0 && (5 != state || !MsnClient.isLoggedIn())) {
                    offline = true;
                }
                if (2012 == code && !offline) {
                    actionPanel.screen = canvas;
                    actionPanel.removeSelected();
                    int dialogId = actionPanel.addMenuItem((byte) 1, 883, LocalizedStrings.errorMessages[51], notice,
                            MsnUtils.combineCodePoint('\u00f6', (byte) 1),
                            MsnUtils.combineCodePoint('\u0404', (byte) 4), null);
                    actionPanel.hideItem(dialogId);
                } else {
                    if (2011 == code) {
                        String prompt = LocalizedStrings.errorMessages[92];
                        actionPanel.screen = canvas;
                        actionPanel.removeSelected();
                        int dialogId = actionPanel.addMenuItem((byte) 1, 884, LocalizedStrings.uiLabels[25], prompt,
                                MsnUtils.combineCodePoint('\u009f', (byte) 1),
                                MsnUtils.combineCodePoint('\u00a0', (byte) 4), null);
                        actionPanel.hideItem(dialogId);
                        lastSelected = dialogId;
                        updateScreen(screenState, null);
                        break;
                    }
                    if (2013 == code) {
                        int dialogId = actionPanel.addMenuItem((byte) 1, 885, LocalizedStrings.errorMessages[51], notice,
                                MsnUtils.combineCodePoint('\u00f8', (byte) 1),
                                MsnUtils.combineCodePoint('\u00f9', (byte) 4), null);
                        actionPanel.hideItem(dialogId);
                    } else {
                        int dialogId = actionPanel.addMenuItem((byte) 1, 899, LocalizedStrings.errorMessages[51], notice,
                                MsnUtils.combineCodePoint('\u0403', (byte) 1),
                                MsnUtils.combineCodePoint('\u0405', (byte) 4), null);
                        actionPanel.hideItem(dialogId);
                    }
                }
                updateScreen(offline ? 31 : previousState, null);
                break;
            }
            case 46:
                String title = null;
                if (screenState == 20)
                    if (activeIndex >= 0) {
                        title = formatList(account
                                .getEndpoints(contactArray[activeIndex]));
                    }
                updateScreen(screenState, title);
                break;
            case 47:
                byte status = account.getState();
                if (actionMode != 0) {
                    String title1 = null;
                    String text1 = null;
                    switch (actionMode) {
                        case 1:
                            title1 = LocalizedStrings.xmsnLabels[26];
                            text1 = LocalizedStrings.errorMessages[8];
                            break;
                        case 2:
                            title1 = LocalizedStrings.xmsnLabels[33];
                            text1 = LocalizedStrings.errorMessages[6];
                            break;
                        case 3:
                            title1 = LocalizedStrings.xmsnLabels[38];
                            text1 = "";
                            break;
                        case 4:
                            title1 = LocalizedStrings.xmsnLabels[32];
                            text1 = LocalizedStrings.errorMessages[7];
                            break;
                        case 5:
                            title1 = LocalizedStrings.xmsnLabels[29];
                            text1 = LocalizedStrings.errorMessages[11];
                            break;
                        case 6:
                            title1 = LocalizedStrings.xmsnLabels[26];
                            text1 = LocalizedStrings.errorMessages[8];
                            break;
                        case 7:
                            title1 = LocalizedStrings.xmsnLabels[33];
                            text1 = LocalizedStrings.errorMessages[6];
                            break;
                        case 8:
                            title1 = LocalizedStrings.xmsnLabels[34];
                            text1 = LocalizedStrings.errorMessages[6];
                            break;
                    }
                    actionMode = 0;
                    actionPanel
                            .addMenuItem(
                                    (byte) 4,
                                    898,
                                    title1,
                                    text1,
                                    MsnUtils
                                            .combineCodePoint('\u0403', (byte) 1),
                                    -1, null);
                    actionPanel.dismissTop();
                    updateScreen(screenState, null);
                    break;

                }
                else {
                    String title1 = "";
                    String text1 = "";
                    if (status != 0
                            && status != 5) {
                        title1 = LocalizedStrings.xmsnLabels[36];
                        text1 = LocalizedStrings.uiLabels[209];
                    }
                    else {
                        text1 = LocalizedStrings.errorMessages[55];
                    }
                    actionPanel
                            .addMenuItem(
                                    (byte) 4,
                                    898,
                                    title1,
                                    text1,
                                    MsnUtils
                                            .combineCodePoint('\u0403', (byte) 1),
                                    -1, null);
                    actionPanel.dismissTop();
                    updateScreen(screenState, null);
                    break;
                }

            case 53: {
                Vector vec2 = (Vector) arg;
                int max = vec2.size();
                max = max > maxChats
                        ? maxChats
                        : vec2.size();
                for (int i = 0; i < max; i++) {
                    QueuedSubscriber sub2 = (QueuedSubscriber) vec2.elementAt(i);
                    boolean found = false;
                    for (int j = 0; j < maxChats; j++) {
                        if (contactArray[j] != null) {
                            if (contactArray[j].address.toLowerCase()
                                    .equals(sub2.address.toLowerCase())) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        for (int j = 0; j < maxChats; j++) {
                            if (contactArray[j] == null) {
                                contactArray[j] = sub2;
                                slotUsed[j] = 1;
                                firstRows[j] = 0;
                                break;
                            }
                        }
                    }
                }
                break;
            }

            case 54: {
                if (screenState == 15
                        || screenState == 26) {
                    item = LocalizedStrings.uiLabels[209];
                    actionPanel.addMenuItem((byte) 4,
                            998,
                            LocalizedStrings.uiLabels[185],
                            item,
                            MsnUtils.combineCodePoint('\u00cd', (byte) 1),
                            -1, null);
                    actionPanel.dismissTop();
                    canvas.setHighlight(true);
                    updateScreen(screenState, null);

                }
                break;
            }

            case 55:
                actionMode = 0;
                synchronized (statusSaveLock) {
                    if (!nameAndStatusChanged) {
                        Vector vRenameContact = (Vector) arg;
                        int retRename = ((Integer) vRenameContact.elementAt(0)).intValue();
                        String userNameRename = retRename == 0
                                ? new StringBuffer("\"").append((String) vRenameContact.elementAt(1)).append("\"").toString()
                                : "";
                        String retMsgRename = retRename == 0
                                ? LocalizedStrings.uiLabels[231]
                                : LocalizedStrings.errorMessages[retRename];
                        actionPanel.addMenuItem((byte) 4, 894,
                                LocalizedStrings.xmsnLabels[38], retMsgRename, MsnUtils
                                        .combineCodePoint('\u00e8', (byte) 1),
                                -1, null);
                        actionPanel.dismissTop();
                        updateScreen(previousState, null);
                    }
                }
                break;
            case 56:
                MsnUtils.messageBuffer[6] = "1";
                int retChat = ((Integer) arg).intValue();
                alertTitle = LocalizedStrings.uiLabels[33];
                alertText = LocalizedStrings.errorMessages[70] + MsnUtils.buildErrorText(retChat);
                actionPanel.removeSelected();
                MsnUtils.getDisplay().setCurrent(canvas);
                updateScreen(22, null);
                break;
            case 58:
                actionMode = 0;
                switch (screenState) {
                    case 8:
                        try {
                            Thread.sleep(1000);
                        }
                        catch (Exception e) {
                        }
                        actionPanel.removeSelected();
                        MsnUtils.getDisplay().setCurrent(canvas);
                        updateScreen(8, null);
                        break;
                    case 19:
                        synchronized (statusSaveLock) {
                            int retTest = ((Integer) arg).intValue();
                            String userNameTest = retTest == 0
                                    ? LocalizedStrings.uiLabels[231]
                                    : LocalizedStrings.errorMessages[retTest];
                            actionPanel.addMenuItem((byte) 4,
                                    894,
                                    LocalizedStrings.xmsnLabels[38],
                                    userNameTest,
                                    MsnUtils.combineCodePoint('\u00e8', (byte) 1),
                                    -1, null);
                            actionPanel.dismissTop();
                            updateScreen(previousState, null);
                        }
                        break;

                }
                break;
            case 59:
                int action = ((Integer) arg).intValue();
                switch (action) {
                    case 2015:
                        updateScreen(2015, String.valueOf(action));
                        break;
                    case 3001:
                        updateScreen(52, String.valueOf(action));
                        break;
                    case 3002:
                        updateScreen(53, String.valueOf(action));
                        break;
                    case 3003:
                        updateScreen(51, String.valueOf(action));
                        break;
                    case 3004:
                        updateScreen(54, String.valueOf(action));
                        break;
                    case 3006:
                        updateScreen(3006, String.valueOf(action));
                        break;
                    case 3008:
                        updateScreen(55, String.valueOf(action));
                        break;
                    case 7000:
                    case 8007:
                        updateScreen(3005, String.valueOf(action));
                        break;
                    case 8004:
                        updateScreen(8004, String.valueOf(action));
                        break;
                    case 8005:
                        updateScreen(8005, String.valueOf(action));
                        break;
                    default:
                        break;
                }
                canvas.refresh();
                break;
            case 61: {
                Vector vec2 = (Vector) arg;
                QueuedSubscriber sub2 = (QueuedSubscriber) vec2.elementAt(0);
                int contactIndex = 0;
                for (contactIndex = 0; contactIndex < contactArray.length; contactIndex++) {
                    if (slotUsed[contactIndex] == 1) {
                        if (contactArray[contactIndex] == sub2) {
                            break;
                        }
                    }
                }

                if (contactIndex == contactArray.length) {
                    break;
                }

                refreshScreen(20);
                break;
            }

            case 62:
                canvas.setEditable(false);
                canvas.setMenuVisible(true);
                actionPanel.screen = canvas;
                actionPanel.removeItem(lastSelected);
                break;

            default:
                break;
        }
    }

    public final void notifyMenuHost(int event) {
        if (event == 0x23) {
            settings.register(this);
        }
    }

    public final void handleItemSelect(int cursor, Widget widget) {
        switch (screenState) {
            case 26:
                if (canvas.locked) {
                    return;
                }
                if (entries != null) {
                    chatSelection = activeList.getSelectedIndex();
                    activeIndex = -1;
                    for (int i = 0; i < contactArray.length; i++) {
                        if (slotUsed[i] == 1) {
                            if (contactArray[i] == entries[cursor]) {
                                activeIndex = i;
                                break;
                            }
                        }
                    }
                }
                break;

            case 15:
                // checkbox rows bring no soft-key actions
                if ((widget instanceof SelectionTracker)
                        && (((SelectionTracker) widget).getFlags() & 4) != 0
                        || contacts == null) {
                    return;
                }
                try {
                    contactSelection = activeList.getSelectedIndex();
                    if (ChatCanvas.busyCount > 0) {
                        return;
                    }
                    if (canStartChat()) {
                        canvas.addAction('\u0006', (byte) 2);
                        canvas.addAction('\u00c9', (byte) 0);
                    }
                    else {
                        canvas.addCommand(6, (byte) 2);
                        canvas.addCommand(201, (byte) 1);
                    }
                    canvas.addCommand(182, (byte) 1);
                    canvas.addCommand(187, (byte) 1);
                    canvas.addAction(contacts[cursor].isBlocked()
                            ? '\u00bb'
                            : '\u00b6',
                            (byte) 2);
                } catch (Exception e) {
                }
                break;

            case 49:
                activeIndex = -1;
                for (int i = 0; i < contactArray.length; i++) {
                    if (entries == null || entries.length <= cursor) {
                        continue;
                    }
                    if (slotUsed[i] == 1) {
                        if (contactArray[i] == entries[cursor]) {
                            activeIndex = i;
                            break;
                        }
                    }
                }

                if (contacts == null) {
                    return;
                }

                if (contacts.length < cursor + 1) {
                    return;
                }
                try {
                    boolean inList = account.isInContactList(contacts[cursor]);
                    boolean blocked = contacts[cursor].isBlocked();
                    canvas.addCommand(213, (byte) 1);
                    canvas.addCommand(214, (byte) 1);
                    if (!inList) {
                        return;
                    }
                    canvas.addAction(blocked
                            ? '\u00d6'
                            : '\u00d5',
                            (byte) 1);
                } catch (Exception e) {
                }

                break;
            default:
                return;
        }
    }

    private boolean changeState(int newForm) {
        boolean done = screenState == newForm;
        if (canvas != null && !done) {
            if (newForm != 7
                    && newForm != 22
                    && screenState != 22) {
                previousState = screenState;
            }
            screenState = newForm;
        }
        return done;
    }

    /// Rebuild the canvas if it still shows the given screen id. Checked under updateScreen's lock: a reader-thread
    /// refresh that looked at screenState first put back the screen the user had just left.
    private synchronized void refreshScreen(int state) {
        if (screenState == state) {
            updateScreen(state, null);
        }
    }

    /// Rebuild the canvas for the given screen id.
    private synchronized void updateScreen(int nextState, Object data) {
        if (canvas == null) {
            return;
        }
        if (nextState != 20 && canvas.hasOverlay()) {
            canvas.setEditing(false);
        }
        if (this.actionPanel.showCurrent()) {
            if (canvas.pendingSoftkeys) {
                canvas.setLocked(false);
                canvas.setRefresh(true);
            }
            changeState(nextState);
            return;
        }
        if (this.actionPanel.getCurrent() != null) {
            Displayable currentDisplay = this.actionPanel.getCurrent();
            MsnUtils.getDisplay().setCurrent(currentDisplay);
            return;
        }

        boolean stateRestored = changeState(nextState);

        Font defaultFont = MsnUtils.defaultFont;
        ChatCanvas.resetShared();
        this.canvas.clearContent();
        this.canvas.clearCommands();
        this.canvas.softkeysVisible = this.account.isOnline();
        this.listTop = this.canvas.headerHeight;

        if (previousState == 20 && activeIndex > -1 && contactArray[activeIndex] != null) {
            drafts[activeIndex] = activeForm.getText();
            draftMarks[activeIndex] = activeForm.getImageIndices();
        }
        canvas.setScrollable(false);
        canvas.setMaxHeight(200);

        switch (nextState) {
            case 6: {
                if (LocalizedStrings.helpText == null) {
                    LocalizedStrings.loadHelp(LocalizedStrings.getLanguage());
                }
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[3]);
                canvas.addAction('\u0005', (byte) 4);
                if (selectedRow == -1) {
                    canvas.addAction('\u0017', (byte) 1);
                    int length = LocalizedStrings.helpText[0].length;
                    int[] rowTypes = new int[length];
                    for (int i = 0; i < length; i++) {
                        rowTypes[i] = 14;
                    }

                    activeList = new SelectionTracker(canvas.getWidth(), canvas.getBodyHeight(), canvas.getOrigin(), canvas.getOrigin(), defaultFont, LocalizedStrings.helpText[0], rowTypes, false, this, true, null);
                    activeList.setFocused(false);
                    activeList.setMode((byte) 9);
                    activeList.setSelectedIndex(infoPage);
                    canvas.addWidget(activeList, 0, listTop, 4);
                    listTop += activeList.getRowHeight();
                    break;
                }
                activeForm = new EditSession(canvas.getWidth(), canvas.getHeight() - canvas.getBottomBarHeight() - listTop, canvas.getOrigin(), defaultFont, false, this, true, true);
                activeForm.setActive(false);
                StringBuffer buf = new StringBuffer();
                String separator = LocalizedStrings.xmsnLabels[43];
                String siteUrl;
                try {
                    siteUrl = MsnUtils.getMidlet().getAppProperty("URL");
                } catch (Throwable t) {
                    siteUrl = "http://www.vendor.example";
                }
                if (selectedRow == 15) {
                    buf.append(LocalizedStrings.helpText[1][selectedRow]).append(separator).append(LocalizedStrings.helpText[1][18]).append(siteUrl).append(LocalizedStrings.helpText[1][19]);
                    activeForm.setText(buf.toString());
                } else if (selectedRow == 16) {
                    buf.append(LocalizedStrings.helpText[1][17]).append(siteUrl).append(LocalizedStrings.helpText[1][20]);
                    activeForm.setText(buf.toString());
                } else {
                    activeForm.setText(LocalizedStrings.helpText[1][selectedRow]);
                }
                activeForm.scrollToTop();
                canvas.addWidget(activeForm, 0, listTop, 4);
                listTop += activeForm.getHeight();
                break;
            }
            case 7:
                try {
                    LocalizedStrings.loadAll(LocalizedStrings.getLanguage());
                    ContactStore.saveLanguage();
                    String title = LocalizedStrings.uiLabels[4];
                    canvas.addText(0, title);
                    canvas.addAction('\u0005', (byte) 4);
                    listTop = canvas.addText(0, title);
                    canvas.refresh();
                    break;
                } catch (Exception e) {
                    e.getMessage();
                    break;
                }
            case 8: {
                canvas.addAction('\u0005', (byte) 4);
                canvas.addAction('\u000e', (byte) 1);
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[11]);
                int size = 4;
                size += 2;
                if (!account.isLoggedIn() && !MsnClient.isServiceBusy() || previousState == 31) {
                    size += 2;
                }
                size += 2;
                if (!account.isLoggedIn() && !MsnClient.isServiceBusy() || previousState == 31) {
                    size += 2;
                }
                int row = 0;
                String[] options = new String[size];
                int optionCount = size / 2;
                int[] choiceCounts = new int[optionCount];
                int[] values = new int[optionCount];
                int option = 0;
                row++;
                options[0] = LocalizedStrings.uiLabels[54];
                row++;
                options[1] = LocalizedStrings.uiLabels[55];
                choiceCounts[0] = 2;
                values[0] = ContactStore.alertSound;
                option++;
                row++;
                options[2] = LocalizedStrings.uiLabels[109];
                row++;
                options[3] = LocalizedStrings.uiLabels[110];
                choiceCounts[1] = 2;
                values[1] = ContactStore.alertVibrate;
                option++;
                if (!account.isLoggedIn() && !MsnClient.isServiceBusy() || previousState == 31) {
                    row++;
                    options[4] = LocalizedStrings.uiLabels[224];
                    row++;
                    options[5] = LocalizedStrings.uiLabels[225];
                    choiceCounts[2] = 7;
                    values[2] = ContactStore.initialStatus;
                    option++;
                }
                options[row++] = LocalizedStrings.uiLabels[56];
                options[row++] = LocalizedStrings.uiLabels[57];
                choiceCounts[option] = 3;
                values[option] = ContactStore.contactListView;
                option++;
                options[row++] = LocalizedStrings.uiLabels[242];
                options[row++] = LocalizedStrings.uiLabels[55];
                choiceCounts[option] = 2;
                values[option] = ContactStore.showTimestamps;
                option++;
                if (!account.isLoggedIn() && !MsnClient.isServiceBusy() || previousState == 31) {
                    options[row++] = LocalizedStrings.uiLabels[247];
                    options[row] = LocalizedStrings.uiLabels[55];
                    choiceCounts[option] = 2;
                    values[option] = ContactStore.autoSignIn;
                }
                activeList = new SelectionTracker(canvas.getWidth(), canvas.getBodyHeight(), 0, canvas.getOrigin(), defaultFont, options, null, false, this, true);
                activeList.setShowValues(true);
                activeList.setFocused(false);
                activeList.setDetailMode(true);
                activeList.setOptions(true, values, choiceCounts);
                canvas.addWidget(activeList, 0, listTop, 4);
                break;
            }
            case 14: {
                canvas.softkeysVisible = false;
                canvas.setRefresh(true);
                canvas.setScrollable(true);
                groupIndex = 0;
                contacts = null;
                selectedDevice = 0;
                statusChoice = 0;
                activeIndex = -1;
                tabbedList = new Vector[maxChats];
                tabbedChat = new Vector[maxChats];
                drafts = new String[maxChats];
                draftMarks = new Vector[maxChats];
                for (int i = 0; i < maxChats; i++) {
                    drafts[i] = new String();
                    draftMarks[i] = new Vector(1);
                }
                contactArray = new QueuedSubscriber[maxChats];
                slotUsed = new byte[maxChats];
                firstRows = new int[maxChats];
                buffer = null;
                draft = null;
                canvas.addAction('\u000b', (byte) 1);
                canvas.addAction('\u0003', (byte) 1);
                canvas.addAction('\u0004', (byte) 1);
                canvas.addAction('\u0001', (byte) 1);
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[43]);
                if (loginName.length() == 0) {
                    canvas.addStatus(LocalizedStrings.uiLabels[44], 2);
                } else {
                    pendingSignIn = true;
                    expectingResponse = false;
                    canvas.addStatus(LocalizedStrings.xmsnLabels[20], 2);
                    canvas.setLabel(0, accountRows[currentAccount][0]);
                }
                if (screenState == 14) {
                    canvas.clearCommands();
                    canvas.addAction('\u0016', (byte) 4);
                }
                if (previousState != 14 && previousState != 47) {
                    canvas.setProgress(0);
                    break;
                }
                account.wakeWaiters();
                canvas.clearCommands();
                canvas.addAction('\u0016', (byte) 4);
                break;
            }
            case 15: {
                String[] names = null;
                int[] icons = null;
                int limit = getDepth();
                if (limit == groupIndex) {
                    screenState = previousState;
                    updateScreen(26, null);
                    return;
                }
                String title = "";
                int count = 0;
                switch (ContactStore.contactListView) {
                    case 0:
                    case 1: {
                        if (ContactStore.contactListView == 1) {
                            title = account.getGroupName(groupIndex);
                            contacts = account.getGroupMembers(groupIndex, 1);
                            break;
                        }
                        if (groupIndex == limit - 1) {
                            contacts = account.getGroupMembers(-1, -1);
                            title = LocalizedStrings.uiLabels[59];
                            break;
                        }
                        int filter = ContactStore.contactListView == 1 ? 1 : 0;
                        contacts = account.getGroupMembers(groupIndex, filter);
                        title = account.getGroupName(groupIndex);
                        break;
                    }
                    case 2:
                        title = groupIndex == 0 ? LocalizedStrings.uiLabels[58] : LocalizedStrings.uiLabels[59];
                        if (groupIndex == 2) {
                            title = LocalizedStrings.uiLabels[18];
                        }
                        contacts = account.getGroupMembers(-1, groupIndex == 0 ? 0 : -1);
                        break;
                    default:
                        break;
                }
                if (contacts != null) {
                    int length = contacts.length;
                    names = new String[length];
                    icons = new int[length];
                    count = length;
                    for (int i = 0; i < length; i++) {
                        Device device = contacts[i];
                        names[i] = device.getDisplayName();
                        icons[i] = mapStateCode(device.getStatus(), device.isAvailable());
                        if (!device.isAvailable()) {
                            icons[i] |= 0x20000;
                        } else if (isContactOnline(device.getAddress())) {
                            icons[i] = 11;
                            icons[i] |= 0x10000;
                        }
                    }
                }
                listTop = canvas.addText(1, title);
                int fullHeight = canvas.extendedHeight && initialCanvasHeight > canvas.getHeight() ? initialCanvasHeight : canvas.getHeight();
                int listHeight = fullHeight - (canvas.headerHeight + ChatCanvas.footerHeight);
                activeList = new SelectionTracker(canvas.getWidth(), listHeight, canvas.getOrigin(), canvas.getOrigin(), defaultFont, names, icons, false, this, true);
                if (MsnUtils.errorCode == 1) {
                    accountRows[selector.getCurrentOption()][2] = MsnUtils.defaultValue;
                }
                activeList.setFocused(false);
                if (stateRestored && count > 0) {
                    activeList.restoreSelection(savedScroll, savedSelection);
                } else if (contactSelection < count) {
                    activeList.setSelectedIndex(contactSelection);
                    savedSelection = contactSelection;
                    savedScroll = activeList.getScrollOffset();
                } else {
                    activeList.setSelectedIndex(count);
                }
                if (count > 0) {
                    canvas.addAction('~', (byte) 4);
                    if (canStartChat()) {
                        canvas.addAction('\u0006', (byte) 2);
                        canvas.addAction('\u00c9', (byte) 1);
                    } else {
                        canvas.addCommand(6, (byte) 2);
                        canvas.addCommand(201, (byte) 1);
                    }
                }
                if (count > 0) {
                    canvas.addAction('\u00ca', (byte) 1);
                }
                canvas.addAction(contacts != null ? '\u0007' : '\b', (byte) 1);
                canvas.addAction('\u00b8', (byte) 1);
                canvas.addAction(contacts != null ? '\b' : '\u0007', (byte) 1);
                if (count > 0) {
                    canvas.addAction('\t', (byte) 1);
                }
                if (count > 0) {
                    int selected = activeList.getSelectedIndex();
                    if (selected >= contacts.length) {
                        selected = 0;
                    }
                    canvas.addAction(contacts[selected].isAvailable() ? '\u00b6' : '\u00bb', (byte) 1);
                }
                canvas.addAction('\u00b9', (byte) 1);
                if (account.getState() == 0 && MsnClient.isLoggedIn()) {
                    canvas.addAction('\u00f5', (byte) 1);
                }
                canvas.addAction('\u000b', (byte) 1);
                canvas.addAction('\u0003', (byte) 1);
                canvas.addAction('\f', (byte) 1);
                canvas.addAction('\u0004', (byte) 1);
                canvas.addAction('\u0001', (byte) 1);
                canvas.addAction('\u00e9', (byte) 1);
                canvas.addWidget(activeList, 0, listTop, 4);
                previousState = 15;
                break;
            }
            case 18:
                showStateScreen(contacts[selectedDevice].getAddress());
                break;
            case 19: {
                canvas.addAction('\u000e', (byte) 1);
                canvas.addAction('\u0016', (byte) 4);
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[7]);
                int[] icons = new int[10];
                for (int i = 0; i < entryIds.length; i++) {
                    icons[i + 3] = mapStatusCode(entryIds[i]);
                }
                String[] names = buildMenuLabels();
                names[1] = displayName == null ? account.getMyName() : displayName;
                displayName = displayName == null ? account.getMyName() : displayName;
                activeList = new SelectionTracker(canvas.getWidth(), canvas.getBodyHeight(), 17, canvas.getOrigin(), defaultFont, names, icons, false, this, true);
                activeList.setTitle(true, account.getPresence());
                activeList.setFocused(false);
                activeList.setSelectedIndex(1);
                canvas.addWidget(activeList, 0, listTop, 4);
                break;
            }
            case 20: {
                if (this.activeInput != null && -1 == previousChat && canvas.hasOverlay()) {
                    canvas.clearCommands();
                    canvas.addAction('\u0017', (byte) 1);
                    canvas.addAction('\u007f', (byte) 2);
                    canvas.addAction('\u0005', (byte) 4);
                    listTop = canvas.addText(0, LocalizedStrings.uiLabels[16]);
                    activeForm = this.activeInput;
                    this.activeInput = null;
                    activeForm.setEmoticonImage(MsnUtils.emoticonImage);
                    String lastMessage = drafts[activeIndex] == null ? "" : drafts[activeIndex];
                    int length = lastMessage == null ? 0 : lastMessage.length();
                    activeForm.setContent(lastMessage, draftMarks[activeIndex], length);
                    activeForm.setActive(false);
                    canvas.addWidget(activeForm, 0, listTop, 4);
                    break;
                }
                this.activeInput = null;
                previousChat = -1;
                if (canvas.hasOverlay()) {
                    canvas.setEditing(false);
                }
                buildChatMenu(draft != null && draft.length() != 0 ? 1 : 0);
                if (data == null) {
                    if (20 == screenState) {
                        data = decodeSymbols(joinNames(account.getEndpoints(contactArray[activeIndex])));
                    } else {
                        data = "Malformed ChatRoom (4000)";
                    }
                }
                listTop = canvas.addText(0, (String) data);
                activeForm = new EditSession(canvas.getWidth(), canvas.getHeight() - (canvas.getBottomBarHeight() + listTop), canvas.getOrigin(), defaultFont, true, this, true, false);
                if (ContactStore.showTimestamps != 1 && activeIndex > -1) {
                    activeForm.setFirstRow(firstRows[activeIndex]);
                }
                activeForm.setEnabled(activeIndex < 0 || !contactArray[activeIndex].isPaused());
                activeForm.setEmoticonImage(MsnUtils.emoticonImage);
                if (activeIndex > -1) {
                    activeForm.setLines(tabbedChat[activeIndex], tabbedList[activeIndex], ContactStore.showTimestamps == 1);
                    decodeTokens("");
                    String lastMessage = drafts[activeIndex];
                    int length = lastMessage == null ? 0 : lastMessage.length();
                    activeForm.setContent(lastMessage, draftMarks[activeIndex], length);
                    buildChatMenu(lastMessage != null && lastMessage.length() != 0 ? 1 : 0);
                    panelOffset[activeIndex] = -1;
                }
                activeForm.setActive(false);
                canvas.addWidget(activeForm, 0, listTop, 4);
                break;
            }
            case 21: {
                canvas.addAction('\u0005', (byte) 4);
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[17]);
                Vector candidates = null;
                Device[] members = account.getEndpoints(contactArray[activeIndex]);
                contacts = account.getGroupMembers(-1, 0);
                if (contacts != null) {
                    candidates = new Vector(contacts.length);
                    int length = contacts.length;
                    for (int i = 0; i < length; i++) {
                        candidates.addElement(contacts[i]);
                    }
                }
                if (members != null && candidates != null) {
                    int length = members.length;
                    for (int i = 0; i < length; i++) {
                        if (candidates.indexOf(members[i]) != -1) {
                            candidates.removeElement(members[i]);
                        }
                    }
                }
                String[] names = null;
                int[] icons = null;
                if (candidates != null && candidates.size() > 0) {
                    int size = candidates.size();
                    contacts = new Device[size];
                    candidates.copyInto(contacts);
                    names = new String[size];
                    icons = new int[size];
                    for (int i = 0; i < size; i++) {
                        Device device = contacts[i];
                        names[i] = decodeSymbols(device.getDisplayName());
                        icons[i] = mapStatusCode(device.getStatus());
                        if (!device.isAvailable()) {
                            icons[i] |= 0x20000;
                        } else if (isContactOnline(device.getAddress())) {
                            icons[i] = 11;
                            icons[i] |= 0x10000;
                        }
                    }
                }
                activeList = new SelectionTracker(canvas.getWidth(), canvas.getBodyHeight(), canvas.getOrigin(), canvas.getOrigin(), defaultFont, names, icons, false, this, true);
                activeList.setFocused(false);
                if (candidates != null && candidates.size() > 0) {
                    canvas.addAction('\u007f', (byte) 1);
                }
                canvas.addWidget(activeList, 0, listTop, 4);
                break;
            }
            case 22:
            case 30:
                if (nextState != 30) {
                    canvas.addAction('\u0005', (byte) 4);
                    errorHeader = LocalizedStrings.uiLabels[25];
                } else {
                    canvas.setScrollable(true);
                    canvas.addAction('\u00e4', (byte) 4);
                }
                canvas.addText(0, errorHeader);
                canvas.setText(alertTitle, alertText);
                if (nextState == 30) {
                    canvas.setScrollable(true);
                }
                break;
            case 24:
                screenState = 8;
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[43]);
                canvas.addStatus(LocalizedStrings.uiLabels[46], 2);
                canvas.setProgress(50);
                groupIndex = 0;
                break;
            case 26: {
                switch (ContactStore.contactListView) {
                    case 0:
                        groupIndex = (byte) (account.getGroupCount() + 1);
                        break;
                    case 1:
                        groupIndex = (byte) account.getGroupCount();
                        break;
                    case 2:
                        groupIndex = (byte) getDepth();
                        break;
                    default:
                        break;
                }
                listTop = canvas.addText(1, LocalizedStrings.uiLabels[18]);
                int openCount = 0;
                for (int i = 0; i < slotUsed.length; i++) {
                    if (slotUsed[i] == 1) {
                        openCount++;
                    }
                }
                String[] names = new String[openCount];
                int[] icons = new int[openCount];
                this.entries = new QueuedSubscriber[openCount];
                int row = 0;
                for (int i = 0; i < contactArray.length; i++) {
                    if (slotUsed[i] == 1) {
                        this.entries[row] = contactArray[i];
                        Device[] members = account.getEndpoints(contactArray[i]);
                        int memberCount = members != null ? members.length : 0;
                        names[row] = joinNames(members);
                        icons[row] = memberCount > 1 ? 9 : 10;
                        if (contactArray[i].isVisible()) {
                            icons[row] = 11;
                            icons[row] |= 0x10000;
                        } else {
                            icons[row] = 10;
                        }
                        row++;
                    }
                }
                if (openCount != 0) {
                    canvas.addAction('\u00cb', (byte) 2);
                }
                sortEntries(names, icons);
                for (int i = 0; i < names.length; i++) {
                    names[i] = decodeSymbols(names[i]);
                }
                System.gc();
                activeList = new SelectionTracker(canvas.getWidth(), canvas.getBodyHeight(), canvas.getOrigin(), canvas.getOrigin(), defaultFont, names, icons, false, this, true);
                activeList.setFocused(false);
                activeList.keepAlignment = true;
                if (stateRestored && openCount > 0) {
                    activeList.restoreSelection(savedScroll, savedSelection);
                } else if (chatSelection < openCount) {
                    activeList.setSelectedIndex(chatSelection);
                } else {
                    activeList.setSelectedIndex(openCount);
                }
                if (openCount != 0) {
                    canvas.addAction('\u00cb', (byte) 2);
                    canvas.addAction('\u0014', (byte) 4);
                    canvas.addAction('\u00cb', (byte) 1);
                    canvas.addAction('\u00cc', (byte) 1);
                }
                canvas.addAction('\b', (byte) 1);
                canvas.addAction('\u00b8', (byte) 1);
                if (activeList.getSelectedIndex() > -1) {
                    canvas.addAction('\u00d3', (byte) 1);
                }
                if (openCount != 0) {
                    canvas.addAction('\u00ca', (byte) 1);
                }
                canvas.addAction('\u0007', (byte) 1);
                canvas.addAction('\u00b9', (byte) 1);
                if (account.getState() == 0 && MsnClient.isLoggedIn()) {
                    canvas.addAction('\u00f5', (byte) 1);
                }
                canvas.addAction('\u000b', (byte) 1);
                canvas.addAction('\u0003', (byte) 1);
                canvas.addAction('\f', (byte) 1);
                canvas.addAction('\u0001', (byte) 1);
                canvas.addAction('\u00e9', (byte) 1);
                canvas.addWidget(activeList, 0, listTop, 4);
                break;
            }
            case 27:
            case 34: {
                Device[] members;
                if (nextState == 34) {
                    if (!selectionCaptured) {
                        selectionCaptured = true;
                        selectedDevice = activeList.getSelectedIndex();
                    }
                    members = new Device[1];
                    members[0] = contacts[selectedDevice];
                } else {
                    members = account.getEndpoints(contactArray[activeIndex]);
                }
                int count = 0;
                if (members != null) {
                    count = members.length;
                }
                if (count > 0) {
                    if (pageIndex >= count) {
                        pageIndex = 0;
                    } else if (pageIndex < 0) {
                        pageIndex = count - 1;
                    }
                    String titleText = LocalizedStrings.uiLabels[202];
                    if (count > 1) {
                        String pagedTitle = new StringBuffer(String.valueOf(titleText)).append(" (").append(pageIndex + 1).append("/")
                                .append(count).append(")").toString();
                        listTop = canvas.addText(1, pagedTitle);
                    } else {
                        listTop = canvas.addText(0, titleText);
                    }
                    Device item = members[pageIndex];
                    String itemText = item.getDisplayName();
                    String[] rows = new String[6];
                    int[] icons = new int[6];
                    int[] colors = new int[6];
                    for (int i = 0; i < 6; i++) {
                        icons[i] = -1;
                        colors[i] = -1;
                    }
                    rows[0] = LocalizedStrings.uiLabels[41];
                    colors[1] = 3572223;
                    rows[1] = decodeSymbols(itemText);
                    rows[2] = LocalizedStrings.uiLabels[226];
                    colors[3] = 3572223;
                    rows[3] = item.getAddress();
                    rows[4] = LocalizedStrings.uiLabels[223];
                    rows[5] = MsnClient.getPresenceText(item.getStatus());
                    colors[5] = 3572223;
                    icons[5] = mapStateCode(item.getStatus(), item.isAvailable());
                    int top = canvas.getOrigin();
                    activeList = new SelectionTracker(canvas.getWidth(), canvas.getBodyHeight(), canvas.getOrigin(), top, defaultFont, rows, icons, false, this, true, colors);
                    activeList.setFocused(false);
                    activeList.setDetailMode(true);
                    activeList.setReadOnly(true);
                    canvas.addWidget(activeList, 0, listTop, 4);
                } else {
                    alertText = LocalizedStrings.uiLabels[68];
                    errorHeader = LocalizedStrings.uiLabels[202];
                    alertTitle = "";
                    screenState = 8;
                    screenState = 20;
                    updateScreen(22, null);
                }
                canvas.addAction('\u0005', (byte) 4);
                break;
            }
            case 31:
                showAccountList();
                if (ContactStore.autoSignIn > 0 && !loginPrompted) {
                    boolean allBlank = true;
                    for (int i = 0; i < ContactStore.slotCount - 1; i++) {
                        if (!isBlankOrDefault(accountRows[i][0])) {
                            allBlank = false;
                            break;
                        }
                    }
                    if (allBlank) {
                        break;
                    }
                    loginPrompted = true;
                    processCommand(196, 0);
                }
                loginPrompted = true;
                break;
            case 35:
                canvas.softkeysVisible = false;
                mode2 = 1;
                // falls through
            case 32: {
                canvas.softkeysVisible = false;
                int listType;
                int titleIndex;
                int gridFlags;
                if (mode2 == 0) {
                    listType = 2;
                    titleIndex = 102;
                    gridFlags = 15;
                } else {
                    listType = 1;
                    titleIndex = 105;
                    gridFlags = 0;
                }
                accountFields = settings.loadEntries((byte) listType, -1);
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[titleIndex]);
                if (selector == null) {
                    selector = new OptionRow(canvas.getWidth(), canvas.getBodyHeight(), canvas, (byte) 3, this, false, gridFlags, true);
                }
                for (int i = 0; i < ContactStore.slotCount - 1; i++) {
                    String name = (String) accountFields.elementAt(i * ContactStore.columns);
                    if (isBlankOrDefault(name)) {
                        name = LocalizedStrings.uiLabels[130];
                    }
                    selector.setLabel((byte) i, (byte) 0, (byte) 1, name);
                }
                canvas.addWidget(selector, 0, listTop, 4);
                canvas.addAction('j', (byte) 1);
                canvas.addAction('k', (byte) 1);
                canvas.addAction('\u000b', (byte) 1);
                canvas.addAction('\u0003', (byte) 1);
                canvas.addAction('\u0001', (byte) 1);
                if (nextState == 32) {
                    canvas.addAction('\u0005', (byte) 4);
                }
                break;
            }
            case 33: {
                String name = accountRows[selectedIndex][0];
                if (!isBlankOrDefault(name)) {
                    canvas.addText(0, LocalizedStrings.uiLabels[107]);
                    canvas.setText(LocalizedStrings.uiLabels[48], name);
                    canvas.addAction('1', (byte) 1);
                    canvas.addAction('\u0016', (byte) 4);
                }
                break;
            }
            case 36:
            case 50: {
                canvas.addText(0, LocalizedStrings.uiLabels[180]);
                String message;
                if (MsnUtils.errorCode == 1) {
                    message = LocalizedStrings.uiLabels[239];
                } else if (account.isConnected()) {
                    message = LocalizedStrings.errorMessages[56];
                } else {
                    message = LocalizedStrings.uiLabels[181];
                }
                canvas.setText("", message);
                canvas.addAction('\u007f', (byte) 1);
                canvas.addAction('\u0005', (byte) 4);
                break;
            }
            case 47: {
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[53]);
                if (MsnUtils.statusStrings[10] != null && MsnUtils.statusStrings[10].equals("0")) {
                    canvas.addAction('\u0016', (byte) 4);
                }
                canvas.addAction('\u00ad', (byte) 1);
                String[] lines = new String[3];
                lines[0] = LocalizedStrings.uiLabels[172];
                lines[1] = new StringBuffer(String.valueOf(MsnUtils.getMidlet().getAppProperty("MIDlet-Name"))).append(" ")
                        .append(MsnUtils.extractVersion(appName)).toString();
                if (account.notice != null && !account.notice.equals("null") && account.notice.length() != 0) {
                    lines[2] = account.notice;
                } else {
                    lines[2] = LocalizedStrings.uiLabels[227];
                }
                activeForm = new EditSession(canvas.getWidth(), canvas.getHeight() - canvas.getBottomBarHeight() - listTop, canvas.getOrigin(), defaultFont, false, this, true, false);
                activeForm.setActive(false);
                activeForm.setText(new StringBuffer(String.valueOf(lines[0])).append("\n").append(lines[1]).append("\n").append(lines[2])
                        .toString());
                activeForm.scrollToTop();
                canvas.addWidget(activeForm, 0, listTop, 4);
                listTop += activeForm.getHeight();
                break;
            }
            case 49:
                if (savedList != null) {
                    activeList = savedList;
                    savedList = null;
                }
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[182]);
                handleItemSelect(activeList.getSelectedIndex(), activeList);
                if (activeIndex > -1) {
                    Device[] members = account.getEndpoints(contactArray[activeIndex]);
                    Vector showInUI = new Vector(2, 5);
                    if (members != null && members.length > 0) {
                        showInUI = new Vector(members.length);
                        for (int i = 0; i < members.length; i++) {
                            if (members[i].getStatus() != 2 && account.isInContactList(members[i])) {
                                showInUI.addElement(members[i]);
                            }
                        }
                    }
                    int size = showInUI.size();
                    if (size > 0) {
                        contacts = new Device[size];
                        showInUI.copyInto(contacts);
                    } else {
                        contacts = null;
                    }
                    String[] titles = new String[size];
                    int[] styleIndices = new int[size];
                    for (int i = 0; i < size; i++) {
                        titles[i] = decodeSymbols(contacts[i].getDisplayName());
                    }
                    savedList = activeList;
                    activeList = new SelectionTracker(canvas.getWidth(), canvas.getHeight() - listTop - ChatCanvas.footerHeight, canvas.getOrigin(), canvas.getOrigin(), defaultFont, titles, styleIndices,
                            false, this, true);
                    for (int i = 0; i < size; i++) {
                        activeList.setItemDisabled(i, !contacts[i].isAvailable());
                    }
                    activeList.setFocused(false);
                    canvas.clearCommands();
                    canvas.addAction('\u0005', (byte) 4);
                    if (size > 0) {
                        boolean isUserInList = account.isInContactList(contacts[0]);
                        boolean blocked = contacts[0].isBlocked();
                        if (isUserInList) {
                            canvas.addAction(blocked ? '\u00d6' : '\u00d5', (byte) 1);
                        }
                    }
                    canvas.addWidget(activeList, 0, listTop, 4);
                }
                break;
            case 51:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(LocalizedStrings.errorMessages[79])).append(MsnUtils.buildErrorText(Integer.parseInt((String) data))).toString();
                updateScreen(22, null);
                break;
            case 52:
            case 53:
            case 54:
            case 55: {
                canvas.clearCommands();
                screenState = 14;
                if (nextState != 54 && nextState != 55) {
                    canvas.addAction('\u00ee', (byte) 1);
                }
                if (nextState != 52 && nextState != 54) {
                    canvas.addAction('\u0016', (byte) 4);
                } else {
                    canvas.addAction('\u0005', (byte) 4);
                }
                listTop = canvas.addText(0, LocalizedStrings.errorMessages[53]);
                activeForm = new EditSession(canvas.getWidth(), canvas.getHeight() - canvas.getBottomBarHeight() - listTop, canvas.getOrigin(), defaultFont, false, this, true, true);
                activeForm.setActive(false);
                activeForm.setText(new StringBuffer(String.valueOf(MsnUtils.statusStrings[7])).append(MsnUtils.buildErrorText(Integer.parseInt((String) data)))
                        .toString());
                activeForm.scrollToTop();
                canvas.addWidget(activeForm, 0, listTop, 4);
                break;
            }
            case 56: {
                String[] presets = loadCannedMessages();
                if (presets != null && presets.length > 0) {
                    for (int i = 0; i < presets.length; i++) {
                        if (presets[i].equals("%#")) {
                            presets[i] = LocalizedStrings.cannedMessages[i];
                        }
                    }
                } else {
                    presets = new String[presetCount];
                    for (int i = 0; i < presetCount; i++) {
                        presets[i] = LocalizedStrings.cannedMessages[i];
                    }
                }
                buildList(presets);
                break;
            }
            case 2015:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(MsnUtils.statusStrings[7])).append(MsnUtils.buildErrorText(Integer.parseInt((String) data))).toString();
                updateScreen(22, null);
                break;
            case 3005:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(LocalizedStrings.errorMessages[60])).append(" v.").append(MsnUtils.getAppVersion())
                        .append(MsnUtils.getMidlet().getAppProperty("PID")).append(".").append(data).toString();
                updateScreen(22, null);
                break;
            case 3006:
            case 8004:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(LocalizedStrings.errorMessages[88])).append(MsnUtils.buildErrorText(Integer.parseInt((String) data))).toString();
                updateScreen(22, null);
                break;
            case 8005:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(LocalizedStrings.errorMessages[89])).append(MsnUtils.buildErrorText(Integer.parseInt((String) data))).toString();
                updateScreen(22, null);
                break;
            default:
                break;
        }

        if (canvas.isFullRedraw()) {
            canvas.scrollX = 32768;
            canvas.scrollY = 32768;
            if (canvas.rowOffsets != null) {
                for (int i = 0; i < 30; i++) {
                    canvas.rowOffsets[i] = 32768;
                }
            }
            canvas.clearCommands();
            canvas.addAction('\u00ec', (byte) 1);
            canvas.addAction('\u00ed', (byte) 4);
        }
    }
	/**Joins the names of the given devices, separated by commas*/
	private static String joinNames(Device[] devices)
	{
		if(devices==null)
		{
			// An empty array also gives "".
			return "";
		}
		StringBuffer sb = new StringBuffer();
		int size = devices.length;
		for(int i=0;i<size;i++)
		{
			if(i!=0)
			{
				sb.append(", ");
			}
			sb.append(devices[i].getName());
		}
		return sb.toString();
	}
	/**Lists the details of the given devices in square brackets*/
	private static String formatList(Device[] devices)
	{
		if(devices==null)
		{
			// Null gives "", while an empty array gives "[]".
			return "";
		}
		StringBuffer sb = new StringBuffer(128);
		int size = devices.length;
		sb.append('[');
		for(int i=0;i<size;i++)
		{
			if(i!=0)
			{
				sb.append(", ");
			}
			sb.append(devices[i].getDetails());
		}
		sb.append(']');
		return sb.toString();
	}
	/**Returns the first index in emoticons of the symbols starting with the given character*/
	public static int firstTokenIndex(char s)
	{
		switch(s)
		{
		case ':':
			return 0;
		case '(':
			return 12;
		case ';':
			return 13;
		case '+':
			return 14;
		case '<':
			return 15;
		case '|':
			return 16;
		case '*':
			return 17;
		case '^':
			return 18;
		case '8':
			return 19;
		case '!':
			return 67;
		default:
			return 0;
		}
	}
	/**Returns the last index in emoticons of the symbols starting with the given character*/
	public static int lastTokenIndex(char s)
	{
		switch(s)
		{
		case ':':
			return 66;
		case '(':
			return 66;
		case ';':
			return 65;
		case '+':
			return 14;
		case '<':
			return 15;
		case '|':
			return 16;
		case '*':
			return 17;
		case '^':
			return 18;
		case '8':
			return 21;
		case '!':
			return 67;
		default:
			return 0;
		}
	}
	public static String decodeSymbols(String fromChatString)
	{
		if(fromChatString==null)
		{
			return null;
		}
		char cs;
		StringBuffer s0 = new StringBuffer(fromChatString);
		int j = 0, size, q = 0, codeIndex, stringIndex, i=0;
		// The last character is never examined as the start of a symbol.
		while(j<s0.length()-1)
		{
			switch (cs = s0.charAt(j))
			{
			case ':':
			case ';':
			case '+':
			case '<':
			case '|':
			case '*':
			case '^':
			case '8':
			case '!':
			case '(':
			{
				// The ranges are inclusive and the first matching entry wins, so an entry listed
				// earlier beats a later one that matches a shorter start of the same text.
				for (q = firstTokenIndex(cs); q <= lastTokenIndex(cs); q++)//find match
				{
					char ch = '\uffff';
					codeIndex = emoticons[q].length();
					// Clamped to the string end, so a symbol cut short by the end compares shorter
					// and never matches.
					stringIndex = j + codeIndex > s0.length() ? s0
							.length() : j + codeIndex;
					
					String searchString = s0.toString()
					.substring(j, stringIndex).toLowerCase();
					// The text is compared in lower case, except "(S)", which stays distinct from
					// "(s)".
					if(searchString.compareTo("(s)")==0 && s0.charAt(j+1)=='S')
					{
						searchString=searchString.toUpperCase();
					}
					if(emoticons[q].compareTo(searchString)==0)
					{
						size = emoticons.length;
						for (i = 0; i < size; i++)
						{
							if (emoticons[i]
									.compareTo(searchString) == 0)
							{
								ch = (char) emoticonIcons[i];
								break;
							}
						}
						for (i = 0; i < codeIndex - 1; i++)
						{
							s0 = s0.deleteCharAt(j);
						}
						s0.setCharAt(j, '\uffff');// to mark emoticon position
						if (ch != -1)
						{
							s0.insert(j + 1, ch);
						}
						break;
					}
				}
				break;
			}
			}
			j++;
		}
		return s0.toString();
	}
	/**Replaces up to gEnd symbols in the string with markers and
	 * returns the number of characters removed*/
	private int extractTokens(String fromChatString, int gStart, int gEnd)
	{
		String searchString;
		if(fromChatString==null)
		{
			return 0;
		}
		
		int i, j, q, codeIndex, stringIndex, deleted=0, found=0;
			
		char cs;
		
		buffer = new Vector();
		Vector searchIndex = new Vector();
		
		StringBuffer drawString = new StringBuffer(fromChatString);
		//find out the position of emoticon
		for (j = 0; j < drawString.length() - 1; j++)
		{
			switch (cs = drawString.charAt(j))
			{
			case ':':
			case ';':
			case '+':
			case '<':
			case '|':
			case '*':
			case '^':
			case '8':
			case '!':
			case '(':
			{
				// After gEnd symbols no more are replaced, but scanning goes on.
				if(found<gEnd)
				for (q = firstTokenIndex(cs); q <= lastTokenIndex(cs); q++)//find match
				{
					codeIndex = emoticons[q].length();
					stringIndex = j + codeIndex > drawString.length() ? drawString
							.length() : j + codeIndex;
					
					searchString = drawString.toString()
							.substring(j, stringIndex).toLowerCase();
					if(searchString.compareTo("(s)")==0 && drawString.charAt(j+1)=='S')
					{
						searchString=searchString.toUpperCase();
					}
					if (emoticons[q]
							.compareTo(searchString) == 0)
					{
						searchIndex.addElement(codeFor(searchString));
						for (i = 0; i < codeIndex - 1; i++)
						{
							drawString = drawString.deleteCharAt(j);
							// Counts characters removed, e.g. 2 for a three-character symbol.
							deleted++;
						}
						drawString.setCharAt(j, '\uffff');
						found++;
						break;
					}
				}
				
			}
				break;
			}
		}
		System.gc();
		return deleted;
	}
	private void decodeTokens(String fromChatString)
	{
		if(fromChatString==null)
		{
			return;
		}

		buffer = new Vector();
		Vector searchIndex = new Vector();
		
		String searchString;	
		int j = 0, size, q = 0, codeIndex, stringIndex, i;
		char cs;
		
		StringBuffer drawString = new StringBuffer(fromChatString);
		while(j<drawString.length()-1)
		{
			switch (cs = drawString.charAt(j))
			{
			case ':':
			case ';':
			case '+':
			case '<':
			case '|':
			case '*':
			case '^':
			case '8':
			case '!':
			case '(':
			{
				for (q = firstTokenIndex(cs); q <= lastTokenIndex(cs); q++)//find match
				{
					codeIndex = emoticons[q].length();
					stringIndex = j + codeIndex > drawString.length() ? drawString.length() : j + codeIndex;
					
					searchString = drawString.toString()
					.substring(j, stringIndex).toLowerCase();
					if(searchString.compareTo("(s)")==0 && drawString.charAt(j+1)=='S')
					{
						searchString=searchString.toUpperCase();
					}
					
					if(emoticons[q].compareTo(searchString)==0)
					{

						searchIndex.addElement(codeFor(searchString));
						for (i = 0; i < codeIndex - 1; i++)
						{
							drawString = drawString.deleteCharAt(j);
						}
						drawString.setCharAt(j, '\uffff');//mark symbol position
						break;
					}
				}
				
			}
			break;
			}
			j++;
		}
		
		draft = drawString.toString();
		j=0;
		int code;
		size=0;
		// Markers are paired with codes in the order they were found; j is the marker's index
		// after the deletions.
		while((j = draft.indexOf(0xFFFF, j))>=0)
		{
			code=((Integer)searchIndex.elementAt(size)).intValue();
			
			//only the first 8 bits are used as symbol code
			//the other bits are used as buffer to contain
			//string index position of the symbol
			code|=(j<<8);
			buffer.addElement(new Integer(code));
			j++;
			size++;
		}
		System.gc();
	}
	private static Integer codeFor(String cmd)
	{
		int i=0, size = emoticons.length;
		for(i=0;i<size;i++)
		{
			if(emoticons[i].compareTo(cmd)==0)
			{
				return new Integer(emoticonIcons[i]);
			}
		}
		// Null when the text is not in emoticons.
		return null;
	}
	/**Check validity of provided username*/
	private static boolean isValidUserName(String username)
	{
		// Allows 3 to 16 characters, each in the range 33..126, so spaces and non-ASCII characters
		// are rejected.
		if(username==null || username.length()<3 || 
				username.length()>16)
		return false;
		for(int i=0;i<username.length();i++)
		{
			if((username.charAt(i)<=(char)32 || username.charAt(i)>=(char)127))
			{
				return false;
			}
		}
		return true;
	}
	/**Check validity of e-mail*/
	private static boolean isValidEmail(String email)
	{
		// Needs at least one character before '@' and a '.' after it that is not the last
		// character.
		if(email==null || email.length()<5 || email.indexOf('@')<1 )
		{
			return false;
		}
		int at = email.indexOf('@');
		int dot = email.indexOf('.',at);
		int pref = email.substring(0,at).length();
		int suff = email.substring(at + 1).length();
		// The part before '@' may have at most 64 characters and the part after it at most 48.
		if(pref>64 || suff>48 || dot<0 || dot==email.length() - 1)
		{
			return false;
		}
		char c;
		String pre = email.toLowerCase();
		pre = pre.substring(0,at);
		String suf = email.toLowerCase();
		suf = suf.substring(at+1);
		for(int i=0;i<2;i++)
		{

			String sub = i==0?pre:suf;
			for(int j=0;j<sub.length();j++)
			{
				c = sub.charAt(j);
				if(MsnUtils.isSpecialChar(c))
				{
					// A second '@' is rejected.
					if(c=='@')
					{
						return false;
					}
					// A '.' may not start or end either part or follow another '.'.
					if(c=='.' && (j==0 || j==sub.length()-1 || c==sub.charAt(j-1)))
					{
						return false;
					}
				}else
				{
					return false;
				}
			}
		}
		return true;
	}
	/**Checks whether the value is null, empty or the default text*/
	private static boolean isBlankOrDefault(String value)
	{
		return value==null || value.length()==0
		|| value.compareTo(LocalizedStrings.uiLabels[130])==0;
	}
    /**
     * Splits each message into wrapped lines and records where its symbols fall. Returns true
     * without adding anything when pString is null, pos is not below maxChats, or any entry is
     * null. Returns false, also adding nothing, when room could only be made by dropping lines at
     * or after panelOffset[pos].
     */
    private boolean addLines(String[] pString,int pos,int maxWidth,Font font)
	{
		String []breakStr;
		Vector searchIndex;
		Vector brokenStrings;
		Vector brokenTokens;
		if(pString==null || pos>=maxChats)
		{
			return true;
		}
		int x,y,z,field = 0, line, buffStart;
		int code;
			for(int s=0;s<pString.length;s++)
			{
				if(pString[s]==null)return true;
			}
			if(tabbedList[pos]==null)//first one in the list, then create it!
				tabbedList[pos] = new Vector();
			if(tabbedChat[pos] ==null)
				tabbedChat[pos] = new Vector();
			brokenTokens =new Vector();
			brokenStrings =new Vector();
			searchIndex =new Vector();
			StringBuffer sb;
			String breakString;
		// Line numbers continue from the lines already held, so they must be rebased if old lines
		// are dropped below.
		line = tabbedChat[pos].size();
		for(x = 0;x < pString.length; x++)
		{	
			if(pString[x]==null)continue;
			sb=new StringBuffer(pString[x]);
			for (int j = 0, i, q, codeIndex, stringIndex; j < sb.length() - 1; j++)
			{
				switch (sb.charAt(j))
				{
				// Unlike the other scanners, '!' does not start a symbol here.
				case ':':
				case '(':
				case '<':
				case '+':
				case ';':
				case '|':
				case '*':
				case '^':
				case '8':
					
					for (q = firstTokenIndex(sb.charAt(j)); q <= lastTokenIndex(sb.charAt(j)); q++)//find match
					{
						codeIndex = emoticons[q].length();
						stringIndex = j + codeIndex > sb.length() ? sb
								.length() : j + codeIndex;
						
						String searchString = sb.toString()
								.substring(j, stringIndex).toLowerCase();
						if(searchString.compareTo("(s)")==0 && sb.charAt(j+1)=='S')
						{
							searchString=searchString.toUpperCase();
						}
						if (emoticons[q]
								.compareTo(searchString) == 0)
						{
							searchIndex.addElement(codeFor(searchString));
							for (i = 0; i < codeIndex - 1; i++)
							{
								sb = sb.deleteCharAt(j);
							}
							sb.setCharAt(j, '\uffff');
							break;
						}
					}
					
					break;
				}
			}
			pString[x] = sb.toString();
			breakStr = MsnUtils.wrapTextByWidth(pString[x],font,maxWidth);
			if(breakStr==null)
			{
				continue;
			}
			for(y=0;y<breakStr.length;y++)
			{
				brokenStrings.addElement(breakStr[y]);
	
				for (z = 0; (z = breakStr[y].indexOf(0xFFFF, z)) >= 0; z++)
				{
					code=((Integer)searchIndex.elementAt(field)).intValue();
					// symbol code | column << 8 | line << 16
					code|=((breakStr[y].charAt(0)==(char)1?z-1:z)<<8);
					brokenTokens.addElement(new Integer(code | ((line) << 16)));
					field++;
				}
				
				line++;
			}
		}
		int curitemLength = 0;
		int itemLength;
		for(int s=0;s<brokenStrings.size();s++)
		{
			// Each character counts two budget units, so a 10-character line costs 20.
			itemLength = ((String)brokenStrings.elementAt(s)).length()<<1;
			curitemLength += itemLength;
		}
		// drop the oldest lines when the buffer budget is exceeded
		int delta = -1;
		if(curitemLength + budgetUsed[pos] >= lineBudget)
		{
			boolean found = false;
			int gap = (curitemLength+budgetUsed[pos])-
							lineBudget;
			int removed = 0;
			for(int t = 0;t<tabbedChat[pos].size();t++)
			{
				breakString = (String)tabbedChat[pos].elementAt(t);
				// Only lines starting with (char)1 are cut points; lines 0..t-1 are dropped
				// together so a wrapped message is never split.
				if(breakString.charAt(0) == (char)1 && 
						(gap<0 || (panelOffset[pos]>-1&& t>=panelOffset[pos])))
				{
					if(gap >= 0)
					{
						System.gc();
						return false;
					}
					//then clean up!
					delta = t-1;
					if(panelOffset[pos]>-1)panelOffset[pos] -= t;
					for(int g=tabbedList[pos].size()-1;g>=0;g--)
					{
						code=((Integer)tabbedList[pos].elementAt(g)).intValue();
						buffStart=code>>16;
						//update the buffStart pointer to reflect new chat offset
						if(buffStart>delta)  
						{
							// Keeps the symbol code and column and moves the line back by delta+1;
							// with t = 3, a symbol on line 5 moves to line 2.
							tabbedList[pos].setElementAt(new Integer((short)code|((buffStart-(delta+1))<<16)),g);
						}else
						{	
							tabbedList[pos].removeElementAt(g);
						}
					}
					for(int g = delta;g>=0;g--)
					{
						tabbedChat[pos].removeElementAt(g);
					}
					budgetUsed[pos]-=removed;
					found = true;
					break;
				}
				gap-=breakString.length()<<1;
				removed+=breakString.length()<<1;
			}
			//just clean out all the lines
			if(!found)
			{
				// With no cut point, everything is cleared. The new tokens are then shifted back
				// by the old line count, because their line numbers were counted after the old
				// lines.
				delta = tabbedChat[pos].size()-1;
				tabbedList[pos].removeAllElements();
				tabbedChat[pos].removeAllElements();
				budgetUsed[pos]=0;
				panelOffset[pos] = -1;
				
			}
		}
		budgetUsed[pos]+=curitemLength;
		
		if(screenState==20 && activeIndex==pos)	
		{
			panelOffset[pos]=-1;
		}else
		{
			// Keeps the index of the first line added while this panel is not the active one in
			// state 20, and does not move it on later calls.
			if(panelOffset[pos]<0)
			{
				panelOffset[pos]=tabbedChat[pos].size();
			}
		}
		//add them in the vector so it can be rendered later
		for(int s=0;s<brokenTokens.size();s++)
		{
			int modDelta = s;
			if(delta>-1)
			{
				code=((Integer)brokenTokens.elementAt(modDelta)).intValue();
				// Same rebasing as for stored tokens, because these line numbers were taken before
				// trimming.
				brokenTokens.setElementAt(new Integer((short)code|(((code>>16)-(delta+1))<<16)),s);
			}
			tabbedList[pos].addElement(brokenTokens.elementAt(modDelta));
		}
		for(int s=0;s<brokenStrings.size();s++)
		{
			tabbedChat[pos].addElement(brokenStrings.elementAt(s));
		}
		
		System.gc();
		return true;
	}
    

    public final void commandAction(Command command,
            Displayable displayable)
    {
        if (canvas != null)
        {
            canvas.hideMenu();
        }
        currentScreen = null;
        if (actionPanel != null)
        {
            actionPanel.setCurrent(null);
        }

        if (command == canvas.okCommand)
        {
            switch (screenState)
            {
                case 19:
                {
                    displayName = canvas.textField2.getString();
                    if (account.getState() != 4)
                    {
                        updateScreen(19, null);
                    }
                    else
                    {
                        alertTitle = "";
                        alertText = LocalizedStrings.errorMessages[10];
                        updateScreen(22, null);
                    }
                    MsnUtils.getDisplay().setCurrent(canvas);
                    return;
                }
                case 18:
                {
                    String contact;
                    contact = contacts[selectedDevice].getName();
                    actionMode = 4;
                    showOptionDialog(32, 190, 600, (byte) 2);
                    if (canvas.choiceGroup.isSelected(0))
                    {
                        blockOnDelete = true;
                        account.setContactBlocked(contact, true);
                    }
                    account.deleteContact(contact);
                    return;
                }

                case 32: // ok command
                case 35: // ok command
                {
                    String name = canvas.textField2.getString();
                    String secret = canvas.textField3.getString();
                    if (!isValidEmail(name))
                    {
                        errorHeader = LocalizedStrings.uiLabels[25];
                        alertTitle = LocalizedStrings.uiLabels[86];
                        alertText = name;
                        updateScreen(22, null);
                        return;
                    }
                    if (!isValidUserName(secret))
                    {
                        errorHeader = LocalizedStrings.uiLabels[25];
                        alertTitle = LocalizedStrings.uiLabels[80];
                        alertText = "";
                        updateScreen(22, null);
                        return;
                    }
                    {
                        byte flag = (byte) (canvas.choiceGroup.isSelected(0) ? 1
                                : 0);
                        byte defFlag = (byte) ((mode2 == 0) ? (canvas.choiceGroup2
                                .isSelected(0) ? 1 : 0)
                                : 0);
                        this.settings.saveProfile((byte) 1, selectedIndex,
                                flag, name, secret, defFlag, defaultPolicy);
                        if (accountEdited)
                        {
                            int idx = (mode2 == 0) ? 1 : 0;
                            (ContactStore.profiles)[idx].loginName = name;
                            (ContactStore.profiles)[idx].password = secret;
                            (ContactStore.profiles)[idx].savePassword = flag;
                            (ContactStore.profiles)[idx].loginFlag = defFlag;
                            (ContactStore.profiles)[idx].accountEnabled = true;
                            updateScreen(31, null);
                        }
                        else
                        {
                            if (screenState == 32)
                            {
                                updateScreen(32, null);
                            }
                            else
                            {
                                updateScreen(35, null);
                            }
                        }
                    }
                    return;
                }

                case 14:
                case 31:
                {
                    {
                        String name = canvas.textField2.getString();
                        String secret = canvas.textField3.getString();
                        if (!isValidEmail(name))
                        {
                            errorHeader = LocalizedStrings.uiLabels[25];
                            alertTitle = LocalizedStrings.uiLabels[86];
                            alertText = name;
                            updateScreen(22, null);
                            return;
                        }
                        if (!isValidUserName(secret))
                        {
                            errorHeader = LocalizedStrings.uiLabels[25];
                            alertTitle = LocalizedStrings.uiLabels[80];
                            alertText = "";
                            updateScreen(22, null);
                            return;
                        }
                        (ContactStore.profiles)[mode2].loginName = name;
                        (ContactStore.profiles)[mode2].password = secret;
                        (ContactStore.profiles)[mode2].savePassword = canvas.choiceGroup
                                .isSelected(0) ? 1 : 0;
                        if (mode2 == 1)
                        {
                            (ContactStore.profiles)[mode2].loginFlag = canvas.choiceGroup2
                                    .isSelected(0) ? 1 : 0;
                        }
                        else
                        {
                            (ContactStore.profiles)[mode2].loginFlag = 0;
                        }
                        updateScreen(31, null);
                    }
                    return;
                }
                case 20:
                {
                    // line breaks are marked as "!%" before the text is decoded
                    StringBuffer sb = new StringBuffer(
                            canvas.textField2.getString());
                    for (int k = 0; k < sb.length(); k++)
                    {
                        if (sb.charAt(k) == '\n')
                        {
                            sb.setCharAt(k, '%');
                            sb.insert(k, '!');
                            k++;
                        }
                    }
                    String sk = sb.toString();
                    decodeTokens(sk);
                    activeForm.setContent(this.draft, this.buffer, draft.length());
                    this.drafts[activeIndex] = activeForm.getText();
                    this.draftMarks[activeIndex] = activeForm.getImageIndices();
                    draft = "";

                    if (canvas.isFullRedraw())
                    {
                        canvas.scrollX = 1 << 15;
                        canvas.scrollY = 1 << 15;
                        if (canvas.rowOffsets != null)
                        {
                            for (int i = 0; i < 30; i++)
                            {
                                canvas.rowOffsets[i] = 1 << 15;
                            }
                        }
                        canvas.clearCommands();
                        canvas.addAction('\u00ec', (byte) 1);
                        canvas.addAction('\u00ed', (byte) 4);
                    }
                    else
                    {
                        if (!(activeForm.getText() == null || activeForm
                                .getText().length() == 0))
                        {
                            canvas.addAction('\u000F', (byte) 4);
                        }
                    }
                    MsnUtils.getDisplay().setCurrent(canvas);
                    return;
                }
                case 15:
                {
                    String _s = "";
                    switch (composeStep)
                    {
                        case 0:
                        {
                            String str = canvas.choiceGroup
                                    .getString(canvas.choiceGroup
                                            .getSelectedIndex());
                            if (str.startsWith("@"))
                            {
                                this.composeStep = 1;
                            }
                            else
                            {
                                this.composeStep = 2;
                            }
                            processCommand(MsnUtils.combineCodePoint('\b',
                                    (byte) 1), 0);
                            break;
                        }
                        case 1:

                        case 2:
                        {
                            String n = canvas.textField2.getString()
                                    + _s;
                            if (isValidEmail(n))
                            {
                                String groupName = this.account.getGroupName(groupIndex);
                                this.account.addContactToGroup(n, groupName);
                            }
                            else
                            {
                                this.composeStep = 3;
                                processCommand(MsnUtils.combineCodePoint(
                                        '\b', (byte) 1), 0);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    MsnUtils.getDisplay().setCurrent(canvas);
                    break;
                }

                case 8: // view name form
                {
                    String newName = null;
                    if ((newName = canvas.textField2.getString()) == null
                            || newName.length() <= 0)
                    {
                        updateScreen(8, null);
                        MsnUtils.getDisplay().setCurrent(canvas);
                        canvas.repaint();
                        canvas.serviceRepaints();
                        return;
                    }
                    account.setDisplayName(newName);
                    updateScreen(8, null);
                    MsnUtils.getDisplay().setCurrent(canvas);
                    actionMode = 5;
                    showOptionDialog(29, 190, 600, (byte) 2);
                    return;
                }
                default:
                    return;
            }
            return;
        }
        if (command == canvas.backCommand)
        {
            switch (screenState)
            {
                case 8:
                {
                    updateScreen(screenState, canvas.getTitle());
                    break;
                }
                case 18:
                {
                    screenState = 15;
                    updateScreen(screenState, null);
                    break;
                }
                default:
                    break;
            }
            MsnUtils.getDisplay().setCurrent(canvas);
            return;
        }
        if (command == canvas.cancelCommand)
        {
            MsnUtils.getDisplay().setCurrent(canvas);
            return;
        }
        if (command == canvas.selectCommand)
        {
            String s = null;
            int selectedIndex = canvas.choiceGroup.getSelectedIndex();
            if (selectedIndex == 2)
            {
                s = "";
            }
            else
            {
                s = canvas.choiceGroup.getString(selectedIndex);
            }
            int flag = 1;
            if (account.getState() != 4
                    && account.getState() != 0
                    && account.getState() != 1)
            {
                flag = 2;
            }
            showEditForm(flag, s);
            return;
        }
        if (command == canvas.saveCommand)
        {
            boolean flag = true;
            String name = canvas.textField2.getString();
            String tmp = name.trim();

            name = tmp + canvas.promptText.trim();

            String secret = canvas.textField3.getString();
            int slot = 0;
            if (name != null && name.length() != 0)
            {
                boolean existed = false;
                int k = 0;
                for (k = 0; k < ContactStore.rows; k++)
                {
                    if (name.equals(accountRows[k][0]))
                    {
                        existed = true;
                        slot = k + 1;

                    }
                }
                if (!existed)
                {
                    slot = selector.getCurrentOption() + 1;
                    accountRows[selector.getCurrentOption()][4] = "1";
                }
            }
            if (!isValidEmail(name))
            {
                String msg = LocalizedStrings.uiLabels[86]
                        + name;
                actionPanel.addMenuItem((byte) 10, 111,
                    LocalizedStrings.uiLabels[25], msg, -1,
                    MsnUtils.combineCodePoint('\u0404',
                                   (byte) 4), null);
                currentScreen = this.canvas.form;
                updateScreen(screenState, null);
                flag = false;
            }
            else if (!isValidUserName(secret))
            {
                String msg = LocalizedStrings.uiLabels[80];
                actionPanel.addMenuItem((byte) 10, 111,
                    LocalizedStrings.uiLabels[25], msg, -1,
                    MsnUtils.combineCodePoint('\u0404',
                                   (byte) 4), null);
                currentScreen = this.canvas.form;
                updateScreen(screenState, null);
                flag = false;
            }
            if (!flag)
            {
                return;
            }

            if (ContactStore.autoSignInProfile != (canvas.choiceGroup3.isSelected(0) ? slot : 0))
            {
                ContactStore.autoSignInProfile = canvas.choiceGroup3.isSelected(0) ? slot
                        : slot == ContactStore.autoSignInProfile ? 0
                                : ContactStore.autoSignInProfile;
                settings.saveOptions(
                        (byte) ContactStore.language,
                        (byte) ContactStore.theme,
                        (byte) ContactStore.alertSound,
                        (byte) ContactStore.contactListView,
                        (byte) ContactStore.alertVibrate,
                        (byte) ContactStore.autoSignInProfile,
                        (byte) ContactStore.initialStatus,
                        (byte) ContactStore.showTimestamps,
                        (byte) ContactStore.autoSignIn,
                        MsnUtils.isOldVersion() ? (int) (byte) ContactStore.version : ContactStore.version);
            }
            boolean selected = canvas.choiceGroup2.isSelected(0);
            if (selected)
            {
                Form f = new Form(LocalizedStrings.uiLabels[43]);
                f.append(LocalizedStrings.xmsnLabels[15]);

                f.addCommand(ContactStore.autoSignInProfile == selector
                        .getCurrentOption() + 1 ? canvas.altConfirmCommand
                        : canvas.confirmCommand);
                f.setCommandListener(this);
                MsnUtils.getDisplay().setCurrent(f);
            }
            else
            {
                commandAction(ContactStore.autoSignInProfile == selector
                        .getCurrentOption() + 1 ? canvas.altConfirmCommand
                        : canvas.confirmCommand, displayable);
            }
            return;
        }
        if (command == canvas.sendCommand)
        {
            String name = canvas.textField2.getString();
            name = name.trim();
            name = name + canvas.promptText.trim();
            if (!isValidEmail(name))
            {
                errorHeader = LocalizedStrings.uiLabels[25];
                alertTitle = LocalizedStrings.uiLabels[86];
                alertText = name;
                updateScreen(22, null);
                MsnUtils.getDisplay().setCurrent(canvas);
                return;
            }
            actionMode = 6;
            showOptionDialog(26, 190, 600, (byte) 2);

            this.account.addContact(name);
            return;
        }
        if (command == canvas.confirmCommand)
        {
            String email = canvas.textField2.getString();
            email = email.trim();
            email = email + canvas.promptText.trim();
            String pswd = canvas.textField3.getString();
            accountRows[selectedIndex][0] = email;
            accountRows[selectedIndex][1] = pswd;
            byte policy = (byte) (canvas.choiceGroup2.isSelected(0) ? 1 : 0);
            settings.saveProfile((byte) 1, selectedIndex, policy, email,
                    pswd, (byte) 0, defaultPolicy);
            accountRows[selectedIndex][2] = "" + policy;
            if (fromHighlight)
            {
                MsnUtils.getDisplay().setCurrent(canvas);
                canvas.textField2 = null;
                canvas.textField3 = null;
                canvas.choiceGroup = null;
                canvas.choiceGroup2 = null;
                canvas.stringItem2 = null;
                canvas.stringItem3 = null;
                if (canvas.form != null)
                {
                    canvas.form.deleteAll();
                }
                canvas.form = null;
                System.gc();
                MsnUtils.getDisplay().setCurrent(canvas);
                finished = true;
                this.confirmed2 = true;
                processCommand(196, 0);
                fromHighlight = false;
            }
            else
            {
                confirmed2 = false;
                updateScreen(31, null);
                MsnUtils.getDisplay().setCurrent(canvas);
                canvas.textField2 = null;
                canvas.textField3 = null;
                canvas.choiceGroup = null;
                canvas.choiceGroup2 = null;
                canvas.stringItem2 = null;
                canvas.stringItem3 = null;
                if (canvas.form != null)
                {
                    canvas.form.deleteAll();
                }
                canvas.form = null;
                System.gc();
                MsnUtils.getDisplay().setCurrent(canvas);
            }
            System.gc();
            return;
        }
        if (command == canvas.resetCommand)
        {
            int i = canvas.choiceGroup.getSelectedIndex();
            LocalizedStrings.detectLanguage(i);
            LocalizedStrings.loadAll(LocalizedStrings.getLanguage());
            ContactStore.saveLanguage();
            this.canvas.clearInput();
            MsnUtils.getDisplay().setCurrent(this.canvas);
            updateScreen(31, null);
            return;
        }
        if (command == canvas.refreshCommand)
        {

            updateScreen(screenState, canvas.getTitle());
            MsnUtils.getDisplay().setCurrent(canvas);

            System.gc();
            return;
        }
        if (command == canvas.inviteCommand)
        {
            String email = canvas.textField2.getString();
            email = email.trim();
            if (!isValidEmail(email))
            {
                errorHeader = LocalizedStrings.uiLabels[25];
                alertTitle = LocalizedStrings.uiLabels[86];
                alertText = email;
                updateScreen(22, null);
                MsnUtils.getDisplay().setCurrent(canvas);
                return;
            }
            String text = canvas.textField3.getString();
            if (text == null || text.length() == 0)
            {
                return;
            }

            boolean newDialog = true;
            Vector existing = findContactsIgnoreCase(email);
            Device[] members = null;
            for (int i = 0; i < existing.size(); i++)
            {
                QueuedSubscriber chat = (QueuedSubscriber) existing
                        .elementAt(i);
                if ((members = account.getEndpoints(chat)) != null
                        && members.length > 1)
                {
                    continue;
                }
                else
                {
                    newDialog = false;
                    for (int k = 0; k < contactArray.length; k++)
                    {
                        if (chat == contactArray[k])
                        {
                            activeIndex = k;
                            break;
                        }
                    }
                    chat.setPaused(false);
                    updateScreen(20, decodeSymbols(formatList(account
                            .getEndpoints(contactArray[activeIndex]))));
                    break;
                }
            }

            // request a new chat dialog
            if (newDialog)
            {
                if (Runtime.getRuntime().freeMemory() < 1024 * 10)
                {
                    alertTitle = null;
                    alertText = LocalizedStrings.uiLabels[26];
                    updateScreen(22, null);
                    return;
                }
                activeIndex = findFreeSlot();
                if (activeIndex < 0)
                {
                    alertTitle = LocalizedStrings.uiLabels[184];
                    alertText = LocalizedStrings.uiLabels[26];
                    updateScreen(22, null);
                    return;
                }
                try
                {
                    contactArray[activeIndex] = account.openChat(email);

                    if (contactArray[activeIndex] == null)
                    {
                        slotUsed[activeIndex] = 0;
                        alertTitle = LocalizedStrings.uiLabels[27];
                        alertText = LocalizedStrings.uiLabels[28];
                        updateScreen(22, null);
                        return;
                    }
                }
                catch (Exception e)
                {

                }

                canvas.setLabel(0, LocalizedStrings.uiLabels[29]);
                canvas.setText("", LocalizedStrings.uiLabels[30]);
                canvas.clearCommands();
                canvas.repaint();
                canvas.serviceRepaints();
                updateScreen(20, formatList(account
                        .getEndpoints(contactArray[activeIndex])));
            }

            text = canvas.textField3.getString();
            if (text == null || text.length() == 0)
            {
                return;
            }

            int status;
            status = account.sendMessage(contactArray[activeIndex], text);
            if (status != 0)
            {
                MsnUtils.getDisplay().setCurrent(canvas);
                return;
            }
            this.activeForm.clear();

            canvas.addAction('^', (byte) 4);

            String[] lines = MsnUtils.splitLines(text);
            String[] sent = new String[lines.length + 1];
            String tmp = "";
            tmp = account.getMyName();
            tmp = MsnUtils.truncateTextWithSuffix(tmp,
                    MsnUtils.defaultFont, LocalizedStrings.uiLabels[24], textWidth, true);
            sent[0] = (char) 1 + tmp;
            for (int k = 0; k < lines.length; k++)
            {
                sent[k + 1] = lines[k];
            }
            this.addLines(sent, activeIndex, textWidth,
                    MsnUtils.defaultFont);

            activeForm.setLines(tabbedChat[activeIndex],
                    tabbedList[activeIndex], ContactStore.showTimestamps == 1);

            MsnUtils.getDisplay().setCurrent(canvas);
            return;

        }
        if (command == canvas.exitCommand)
        {
            MsnUtils.getDisplay().setCurrent(canvas);

            autoSave = false;
            processCommand(MsnUtils.combineCodePoint('\u00c4', (byte) 0), 0);
            System.gc();
            return;
        }
        if (command == canvas.restoreCommand)
        {
            groupIndex = 0;
            updateScreen(previousState, null);

            MsnUtils.getDisplay().setCurrent(canvas);
            settings.saveOptions(
                    (byte) ContactStore.language,
                    (byte) ContactStore.theme,
                    (byte) ContactStore.alertSound,
                    (byte) ContactStore.contactListView,
                    (byte) ContactStore.alertVibrate,
                    (byte) ContactStore.autoSignInProfile,
                    (byte) ContactStore.initialStatus,
                    (byte) ContactStore.showTimestamps,
                    (byte) ContactStore.autoSignIn,
                    MsnUtils.isOldVersion() ? (int) (byte) ContactStore.version : ContactStore.version);
            System.gc();
            return;
        }
        if (command == canvas.altConfirmCommand
                && ContactStore.autoSignInProfile != 0)
        {
            Form f = new Form(LocalizedStrings.uiLabels[43]);
            f.append(LocalizedStrings.errorMessages[57]);
            f.addCommand(canvas.confirmCommand);
            f.setCommandListener(this);
            MsnUtils.getDisplay().setCurrent(f);
            confirmed2 = true;
            return;
        }
    }

    private void showStateScreen(final Object data)
    {
        canvas.form = new Form("");
        canvas.form.addCommand(canvas.backCommand);
        canvas.form.addCommand(canvas.okCommand);
        canvas.form.setCommandListener(this);
        canvas.form.setItemStateListener(this);
        switch (screenState)
        {
            case 14:
            {
                final int titleIndex = (mode2 == 0) ? 102 : 105;
                final int maxLength = (mode2 == 0) ? 32 : 64;
                canvas.form.setTitle(LocalizedStrings.uiLabels[titleIndex]);
                canvas.textField2 = new TextField(LocalizedStrings.uiLabels[65], ContactStore.profiles[mode2].loginName, maxLength, 1);
                canvas.textField3 = new TextField(LocalizedStrings.uiLabels[66], (ContactStore.profiles[mode2].savePassword == 1) ? ContactStore.profiles[mode2].password : "", 255, 65536);
                canvas.form.append(canvas.textField2);
                canvas.form.append(canvas.textField3);
                if (screenState != 31)
                {
                    canvas.choiceGroup = new ChoiceGroup(LocalizedStrings.uiLabels[67], 2);
                    canvas.choiceGroup.append(LocalizedStrings.xmsnLabels[9], null);
                    canvas.choiceGroup.setSelectedIndex((1 == ContactStore.profiles[mode2].savePassword) ? 1 : 0, true);
                    canvas.form.append(canvas.choiceGroup);
                    if (mode2 == 1)
                    {
                        canvas.choiceGroup2 = new ChoiceGroup(LocalizedStrings.uiLabels[103], 2);
                        canvas.choiceGroup2.append(LocalizedStrings.uiLabels[103], null);
                        canvas.choiceGroup2.setSelectedIndex(0, ContactStore.profiles[mode2].loginFlag != 0);
                        canvas.form.append(canvas.choiceGroup2);
                    }
                }
                break;
            }
            case 15:
            case 26:
            {
                canvas.form.setTitle(LocalizedStrings.uiLabels[8]);
                final Integer step;
                if ((step = (Integer)data) != null)
                {
                    switch ((int)step)
                    {
                        case 0:
                        {
                            canvas.choiceGroup = new ChoiceGroup(LocalizedStrings.xmsnLabels[0], 1);
                            canvas.choiceGroup.append(LocalizedStrings.xmsnLabels[1], null);
                            canvas.choiceGroup.append(LocalizedStrings.xmsnLabels[2], null);
                            canvas.choiceGroup.append(LocalizedStrings.xmsnLabels[3], null);
                            canvas.choiceGroup.setSelectedIndex(1, true);
                            canvas.form.append(canvas.choiceGroup);
                            break;
                        }
                        case 1:
                        {
                            final int length = canvas.choiceGroup.getString(canvas.choiceGroup.getSelectedIndex()).length();
                            canvas.textField2 = new TextField(LocalizedStrings.xmsnLabels[6], "", 113 - length, 1);
                            canvas.form.append(canvas.textField2);
                            break;
                        }
                        case 2:
                        {
                            canvas.textField2 = new TextField(LocalizedStrings.xmsnLabels[7], "", 113, 1);
                            canvas.form.append(canvas.textField2);
                            break;
                        }
                        case 3:
                        {
                            canvas.textField2 = new TextField(LocalizedStrings.xmsnLabels[7], "", 113, 1);
                            canvas.form.append(canvas.textField2);
                            break;
                        }
                        case 4:
                        {
                            canvas.textField2 = new TextField(LocalizedStrings.uiLabels[191], "", 113, 1);
                            canvas.form.append(canvas.textField2);
                            break;
                        }
                        case 5:
                        {
                            previousState = 26;
                            canvas.form.setTitle(LocalizedStrings.uiLabels[184]);
                            canvas.textField2 = new TextField(LocalizedStrings.uiLabels[189], "", 64, 1);
                            canvas.form.append(canvas.textField2);
                            canvas.textField3 = new TextField(LocalizedStrings.uiLabels[186], "", 256, 0);
                            canvas.form.append(canvas.textField3);
                            canvas.form.removeCommand(canvas.okCommand);
                            canvas.inviteCommand = new Command(LocalizedStrings.uiLabels[72], 1, 1);
                            canvas.form.addCommand(canvas.inviteCommand);
                            break;
                        }
                    }
                }
                break;
            }
            case 18:
            {
                canvas.form.setTitle(LocalizedStrings.uiLabels[47]);
                canvas.stringItem2 = new StringItem(LocalizedStrings.uiLabels[42], "");
                canvas.stringItem3 = new StringItem("", (String)data);
                canvas.form.append(canvas.stringItem2);
                canvas.form.append(canvas.stringItem3);
                canvas.choiceGroup = new ChoiceGroup(null, 2);
                canvas.choiceGroup.append(LocalizedStrings.uiLabels[178], null);
                canvas.choiceGroup.setSelectedIndex(0, false);
                canvas.form.append(canvas.choiceGroup);
                canvas.stringItem3 = new StringItem("", LocalizedStrings.uiLabels[179], 0);
                canvas.form.append(canvas.stringItem3);
                break;
            }
            case 19:
            {
                switch ((Integer)data)
                {
                    case 6:
                    {
                        canvas.form.setTitle(LocalizedStrings.xmsnLabels[31]);
                        canvas.textField2 = new TextField(LocalizedStrings.xmsnLabels[30], "", 130, 0);
                        canvas.textField2.setString(displayName);
                        canvas.form.append(canvas.textField2);
                        break;
                    }
                }
                break;
            }
            case 20:
            {
                final String text = activeForm.getText();
                final Vector marks = activeForm.getImageIndices();
                canvas.form.setTitle(LocalizedStrings.uiLabels[63]);
                canvas.textField2 = new TextField(LocalizedStrings.uiLabels[64], "", 256, 0);
                canvas.textField2.setString(this.applyEscapes(text, marks));
                canvas.form.append(canvas.textField2);
                break;
            }
            case 32:
            case 35:
            {
                final int titleIndex = (mode2 == 0) ? 102 : 105;
                final int maxLength = (mode2 == 0) ? 32 : 64;
                canvas.form.setTitle(LocalizedStrings.uiLabels[titleIndex]);
                final int fieldIndex = ContactStore.columns * selectedIndex;
                final String login = (String)accountFields.elementAt(fieldIndex);
                final String pass = (String)accountFields.elementAt(fieldIndex + 1);
                final String saveFlag = (String)accountFields.elementAt(fieldIndex + 2);
                final String signInFlag = (String)accountFields.elementAt(fieldIndex + 3);
                canvas.textField2 = new TextField(LocalizedStrings.uiLabels[65], login, maxLength, 1);
                canvas.textField3 = new TextField(LocalizedStrings.uiLabels[66], (saveFlag.compareTo("0") != 0) ? pass : "", 255, 65536);
                canvas.form.append(canvas.textField2);
                canvas.form.append(canvas.textField3);
                canvas.choiceGroup = new ChoiceGroup(LocalizedStrings.uiLabels[67], 2);
                canvas.choiceGroup.append(LocalizedStrings.xmsnLabels[9], null);
                canvas.choiceGroup.setSelectedIndex(1, true);
                canvas.form.append(canvas.choiceGroup);
                if (mode2 == 0)
                {
                    canvas.choiceGroup2 = new ChoiceGroup(LocalizedStrings.uiLabels[103], 2);
                    canvas.choiceGroup2.append(LocalizedStrings.uiLabels[103], null);
                    canvas.choiceGroup2.setSelectedIndex(0, signInFlag.compareTo("0") != 0);
                    canvas.form.append(canvas.choiceGroup2);
                }
                try
                {
                    Thread.sleep(500L);
                }
                catch (final Exception ex)
                {}
                break;
            }
        }
        currentScreen = canvas.form;
        MsnUtils.getDisplay().setCurrent(canvas.form);
    }

    /**
     * Each mark packs the text position in bits 8-15 and the code in bits 0-7;
     * the placeholder character at that position is replaced by the code's text.
     */
    private String applyEscapes(final String text, final Vector marks)
    {
        if (marks.size() == 0)
        {
            return text;
        }
        final StringBuffer sb = new StringBuffer(text);
        final int length = sb.length();
        for (int i = marks.size() - 1; i >= 0; --i)
        {
            final int mark = (Integer)marks.elementAt(i);
            final int position = mark >> 8 & 0xFF;
            final int code = mark & 0xFF;
            if (sb.length() > position)
            {
                sb.deleteCharAt(position);
            }
            if (code != 69 || state != 1)
            {
                for (int j = 0; j < ChatController.emoticonIcons.length; ++j)
                {
                    if (ChatController.emoticonIcons[j] == code)
                    {
                        if (length > position)
                        {
                            sb.insert(position, ChatController.emoticons[j]);
                        }
                        break;
                    }
                }
            }
            else if (length > position)
            {
                sb.insert(position, '\n');
            }
        }
        return sb.toString();
    }

    private void insertEscape(final int code)
    {
        if (code >= ChatController.emoticonIcons.length)
        {
            return;
        }
        final int cursor = activeForm.getCursorPos();
        final Vector marks = activeForm.getImageIndices();
        final String text = activeForm.getText();
        int firstShifted = -1;
        for (int i = 0; i < marks.size(); ++i)
        {
            final int mark;
            int position;
            if ((position = ((mark = (Integer)marks.elementAt(i)) >> 8 & 0xFF)) >= cursor)
            {
                if (firstShifted < 0)
                {
                    firstShifted = i;
                }
                position++;
                marks.setElementAt(new Integer(mark & ~0xFF00 | position << 8), i);
            }
        }
        final int newMark = cursor << 8 | code;
        if (firstShifted < 0)
        {
            marks.addElement(new Integer(newMark));
        }
        else
        {
            marks.insertElementAt(new Integer(newMark), firstShifted);
        }
        final StringBuffer sb = new StringBuffer(text);
        sb.insert(cursor, '\uffff');
        activeForm.setContent(sb.toString(), marks, cursor + 1);
    }

    private int findFreeSlot()
    {
        for (int i = 0; i < slotUsed.length; ++i)
        {
            if (slotUsed[i] == 0)
            {
                slotUsed[i] = 1;
                return i;
            }
        }
        return -1;
    }

    private Vector findContacts(final String address)
    {
        final Vector result = new Vector(2);
        for (int length = contactArray.length, i = 0; i < length; ++i)
        {
            QueuedSubscriber chat;
            if ((chat = contactArray[i]) != null && chat.address.compareTo(address) == 0)
            {
                result.addElement(chat);
            }
        }
        return result;
    }

    private boolean isContactOnline(final String address)
    {
        if (contactArray == null)
        {
            return false;
        }
        for (int length = contactArray.length, i = 0; i < length; ++i)
        {
            QueuedSubscriber chat;
            if ((chat = contactArray[i]) != null && chat.address.compareTo(address) == 0 && chat.isPaused() && account.getEndpointCount(chat) <= 1)
            {
                return true;
            }
        }
        return false;
    }

    private Vector findContactsIgnoreCase(final String address)
    {
        final Vector result = new Vector(2);
        for (int length = slotUsed.length, i = 0; i < length; ++i)
        {
            if (slotUsed[i] == 1)
            {
                if (contactArray[i] != null)
                {
                    if (contactArray[i].address.toLowerCase().equals(address.toLowerCase()))
                    {
                        result.addElement(contactArray[i]);
                    }
                }
            }
        }
        return result;
    }

    private void handleAction(final char action, final byte pos)
    {
        switch (action)
        {
            case 1:
            case 233:
            {
                final boolean confirm = (action == '\u0001') ? hasOpenChats() : true;
                if (askConfirm && confirm)
                {
                    final int command = MsnUtils.combineCodePoint(action, pos);
                    this.updateScreen(50, new Integer(command));
                    askConfirm = false;
                    return;
                }
                exiting = true;
                askConfirm = true;
                try
                {
                    if (account != null)
                    {
                        account.disconnect(true, action == '\u0001');
                    }
                    if (account != null && (233 == action || 1 == action))
                    {
                        account.closeConnection();
                    }
                }
                catch (final Exception ex)
                {
                    ex.toString();
                }
                try
                {
                    if (account != null)
                    {
                        while (account.isConnected())
                        {
                            Thread.sleep(1000L);
                        }
                    }
                }
                catch (final InterruptedException ex)
                {
                    ex.toString();
                }
                MsnMIDlet.quitApp();
                break;
            }
            case 19:
            case 204:
            {
                if (action == '\u00cc' && activeList != null)
                {
                    savedSelection = activeList.getSelectedIndex();
                    savedScroll = activeList.getScrollOffset();
                }
                if (askConfirm)
                {
                    final int selected = activeList == null ? -1 : activeList.getSelectedIndex();
                    if (screenState == 26)
                    {
                        for (int i = 0; i < contactArray.length; ++i)
                        {
                            if (slotUsed[i] == 1 && contactArray[i] == entries[selected])
                            {
                                activeIndex = i;
                                break;
                            }
                        }
                    }
                    askConfirm = false;
                    this.actionPanel.addMenuItem((byte)10, 996, LocalizedStrings.uiLabels[60], account.hasActiveChat() ? LocalizedStrings.errorMessages[56] : LocalizedStrings.uiLabels[61], MsnUtils.combineCodePoint('\u0403', (byte)1), MsnUtils.combineCodePoint('\u0404', (byte)4), null);
                    this.updateScreen(screenState, null);
                    return;
                }
                askConfirm = true;
                if (activeIndex < 0)
                {
                    this.updateScreen(15, null);
                    return;
                }
                if (tabbedChat[activeIndex] != null)
                {
                    tabbedChat[activeIndex].removeAllElements();
                    tabbedChat[activeIndex] = null;
                }
                if (tabbedList[activeIndex] != null)
                {
                    tabbedList[activeIndex].removeAllElements();
                    tabbedList[activeIndex] = null;
                }
                if (draftMarks[activeIndex] != null)
                {
                    draftMarks[activeIndex].removeAllElements();
                }
                drafts[activeIndex] = null;
                budgetUsed[activeIndex] = 0;
                panelOffset[activeIndex] = -1;
                account.closeChat(contactArray[activeIndex]);
                if (entries != null)
                {
                    for (int j = 0; j < entries.length; ++j)
                    {
                        if (contactArray[activeIndex] == entries[j])
                        {
                            entries[j] = null;
                            break;
                        }
                    }
                }
                firstRows[activeIndex] = 0;
                slotUsed[activeIndex] = 0;
                contactArray[activeIndex] = null;
                this.updateScreen(15, null);
                return;
            }
            case 12:
            {
                if (pos == 0)
                {
                    askConfirm = false;
                }
                if (askConfirm && this.hasOpenChats())
                {
                    final int command = MsnUtils.combineCodePoint(action, pos);
                    this.updateScreen(36, new Integer(command));
                    askConfirm = false;
                    return;
                }
                askConfirm = true;
                account.disconnect(false, true);
                for (int length = contactArray.length, k = 0; k < length; ++k)
                {
                    slotUsed[k] = 0;
                    contactArray[k] = null;
                    firstRows[k] = 0;
                }
                if (account.getState() == 2)
                {
                    handleEvent((byte)26, null);
                }
                else
                {
                    actionPanel.reset();
                    settings.refresh();
                    this.updateScreen(31, null);
                    MsnUtils.getDisplay().setCurrent(canvas);
                }
                if (savePassword == 0)
                {
                    password = "";
                }
                if (canvas != null)
                {
                    canvas.dirtyFlag = false;
                    return;
                }
                break;
            }
        }
    }

    public final void signInWithSavedLogin()
    {
        this.updateScreen(14, null);
        this.processCommand(MsnUtils.combineCodePoint('\u0015', (byte)1), 0);
    }

    public final void requestSignOut()
    {
        this.processCommand(MsnUtils.combineCodePoint('\f', (byte)1), 0);
    }

    public final void deactivateChat()
    {
        if (screenState == 20)
        {
            contactArray[activeIndex].setVisible(false);
            canvas.dirtyFlag = account.isSessionActive();
        }
    }

    public final void returnToLogin()
    {
        if (exiting || confirmed)
        {
            return;
        }
        returnToAccounts = true;
        this.updateScreen(31, null);
    }

    private void buildChatMenu(final int hasDraft)
    {
        canvas.clearCommands();
        canvas.addAction((1 == hasDraft) ? '\u000f' : '^', (byte)4);
        canvas.addAction('I', (byte)1);
        canvas.addAction('\u0010', (byte)1);
        canvas.addAction('\u00fa', (byte)1);
        if (account.getState() == 0 && MsnClient.isLoggedIn())
        {
            canvas.addAction('\u00f5', (byte)1);
        }
        canvas.addAction('\u0011', (byte)1);
        canvas.addAction('\u0013', (byte)1);
        int status = 0;
        if (statusChoice >= 0)
        {
            status = entryIds[statusChoice];
        }
        if (status != 3 && status != 2)
        {
            canvas.addAction('H', (byte)2);
            canvas.addAction('H', (byte)1);
        }
        canvas.addAction('^', (byte)1);
    }

    private void resetChats()
    {
        activeIndex = -1;
        tabbedList = new Vector[maxChats];
        tabbedChat = new Vector[maxChats];
        drafts = new String[maxChats];
        draftMarks = new Vector[maxChats];
        for (int i = 0; i < maxChats; ++i)
        {
            drafts[i] = new String();
            draftMarks[i] = new Vector(1);
        }
        this.contactArray = new QueuedSubscriber[maxChats];
        slotUsed = new byte[maxChats];
        firstRows = new int[maxChats];
        this.buffer = null;
        this.draft = null;
        lastRosterError = -1;
    }

    private void showAccountList()
    {
        if (MsnMIDlet.instance == null)
        {
            return;
        }
        autoSave = true;
        canvas.dirtyFlag = false;
        listTop = canvas.addText(0, LocalizedStrings.uiLabels[43]);
        canvas.setListVisible(true);
        selector = ((selector != null) ? selector : new OptionRow(canvas.getWidth(), canvas.getBodyHeight(), canvas, (byte)3, this, false, 0, true));
        for (int i = 0; i < ContactStore.slotCount - 1; ++i)
        {
            String text;
            if (isBlankOrDefault(text = accountRows[i][0]))
            {
                text = LocalizedStrings.uiLabels[130];
            }
            selector.setLabel((byte)i, (byte)0, (byte)1, text);
        }
        if (MsnUtils.statusCode == 0 && ContactStore.autoSignInProfile != 0 && !loading)
        {
            ContactStore.lastSlot = ContactStore.autoSignInProfile - 1;
        }
        String s = accountRows[ContactStore.lastSlot][0];
        int l = ContactStore.lastSlot;
        while (isBlankOrDefault(s))
        {
            if (l > 1)
            {
                break;
            }
            ++l;
            s = accountRows[l][0];
        }
        if (!isBlankOrDefault(s))
        {
            ContactStore.lastSlot = l;
        }
        selector.selectOption((byte)(accountChanged ? selectedAccount : ContactStore.lastSlot));
        canvas.addWidget(selector, 0, listTop, 4);
        canvas.addAction('\u00c4', (byte)4);
        canvas.addAction('\u00f0', (byte)2);
        canvas.addAction('\u00c4', (byte)1);
        canvas.addAction('\u00c5', (byte)1);
        canvas.addAction('k', (byte)1);
        canvas.addAction('\u000b', (byte)1);
        canvas.addAction('\u00c6', (byte)1);
        canvas.addAction('\u0003', (byte)1);
        canvas.addAction('\u0004', (byte)1);
        canvas.addAction('\u0001', (byte)1);
        previousState = 31;
    }

    private void showEditForm(int kind, final String prompt)
    {
        int titleIndex = 105;
        int maxLength = 64;
        canvas.form = new Form("");
        canvas.form.setCommandListener(this);
        canvas.form.setItemStateListener(this);
        if (account.getState() != 4 && account.getState() != 0)
        {
            if (account.getState() != 1)
            {
                titleIndex = 215;
            }
        }
        switch (kind)
        {
            case 0:
            {
                canvas.form.addCommand(canvas.selectCommand);
                canvas.form.addCommand(canvas.cancelCommand);
                canvas.form.setTitle(LocalizedStrings.uiLabels[titleIndex]);
                canvas.choiceGroup = new ChoiceGroup(LocalizedStrings.xmsnLabels[0], 1);
                canvas.choiceGroup.append(LocalizedStrings.xmsnLabels[1], null);
                canvas.choiceGroup.append(LocalizedStrings.xmsnLabels[2], null);
                canvas.choiceGroup.append(LocalizedStrings.xmsnLabels[3], null);
                canvas.choiceGroup.setSelectedIndex(1, true);
                canvas.form.append(canvas.choiceGroup);
                break;
            }
            case 2:
            {
                canvas.promptText = prompt;
                canvas.form.addCommand(canvas.cancelCommand);
                canvas.form.addCommand(canvas.sendCommand);
                canvas.form.setTitle(LocalizedStrings.uiLabels[titleIndex]);
                final int label = (canvas.promptText == "") ? 7 : 6;
                canvas.textField2 = new TextField(LocalizedStrings.xmsnLabels[label], "", 64, 1);
                canvas.form.append(canvas.textField2);
                canvas.form.append(canvas.promptText);
                break;
            }
            case 1:
            {
                selectedAccount = selector.getCurrentOption();
                accountChanged = true;
                canvas.promptText = prompt;
                canvas.form.addCommand(canvas.saveCommand);
                canvas.form.addCommand(canvas.cancelCommand);
                canvas.form.setTitle(LocalizedStrings.uiLabels[titleIndex]);
                String login = accountRows[selectedIndex][0];
                if (prompt.compareTo(LocalizedStrings.xmsnLabels[1]) == 0 || prompt.compareTo(LocalizedStrings.xmsnLabels[2]) == 0)
                {
                    final int index;
                    if ((index = login.indexOf(64)) > -1)
                    {
                        login = login.substring(0, index);
                    }
                }
                final int label2 = (canvas.promptText == "") ? 7 : 6;
                if (canvas.promptText == null || canvas.promptText.length() == 0)
                {
                    maxLength += 49;
                }
                canvas.textField2 = new TextField(LocalizedStrings.xmsnLabels[label2], login, maxLength, 1);
                canvas.form.append(canvas.textField2);
                canvas.form.append(canvas.promptText);
                final String pass = accountRows[selectedIndex][1];
                final String saveFlag = accountRows[selectedIndex][2];
                canvas.textField3 = new TextField(LocalizedStrings.xmsnLabels[10], (saveFlag.compareTo("0") != 0) ? pass : "", 255, 65536);
                canvas.form.append(canvas.textField3);
                if (login.length() != 0)
                {
                    MsnUtils.getDisplay().setCurrentItem(canvas.textField3);
                }
                canvas.choiceGroup2 = new ChoiceGroup(LocalizedStrings.uiLabels[67], 2);
                canvas.choiceGroup2.append(LocalizedStrings.xmsnLabels[9], null);
                canvas.choiceGroup2.setSelectedIndex(0, saveFlag.compareTo("0") != 0);
                canvas.form.append(canvas.choiceGroup2);
                canvas.choiceGroup3 = new ChoiceGroup(new StringBuffer(String.valueOf(LocalizedStrings.uiLabels[195])).append(":").toString(), 2);
                canvas.choiceGroup3.append(LocalizedStrings.uiLabels[195], null);
                canvas.choiceGroup3.setSelectedIndex(0, ContactStore.autoSignInProfile == selectedIndex + 1);
                canvas.form.append(canvas.choiceGroup3);
                break;
            }
        }
        currentScreen = canvas.form;
        MsnUtils.getDisplay().setCurrent(canvas.form);
    }

	private void showSettingsForm() {
		canvas.form = new Form("");
		canvas.form.setCommandListener(this);
		canvas.form.setItemStateListener(this);
		canvas.form.addCommand(canvas.resetCommand);
		canvas.form.addCommand(canvas.backCommand);
		canvas.form.setTitle(LocalizedStrings.xmsnLabels[11]);
		canvas.choiceGroup = new ChoiceGroup(LocalizedStrings.xmsnLabels[11], ChoiceGroup.EXCLUSIVE);
		canvas.choiceGroup.append(LocalizedStrings.languageNames[0], null);
		canvas.choiceGroup.append(LocalizedStrings.languageNames[1], null);
		canvas.choiceGroup.append(LocalizedStrings.languageNames[LocalizedStrings.languageNames.length - 1], null);
		// Only three choices exist (the first, second and last language names), so the requested
		// language must be an index from 0 to 2.
		canvas.choiceGroup.setSelectedIndex(LocalizedStrings.getRequestedLanguage(), true);
		canvas.form.append(canvas.choiceGroup);
		currentScreen = canvas.form;
		MsnUtils.getDisplay().setCurrent(canvas.form);
	}

	public final void showExitPrompt() {
		int id;
		String carrier = MsnUtils.carrierName;
		String body = LocalizedStrings.xmsnLabels[39]
				+ carrier
				+ LocalizedStrings.xmsnLabels[40]
				+ carrier
				+ LocalizedStrings.xmsnLabels[44]
				+ LocalizedStrings.xmsnLabels[41];
		actionPanel.screen = canvas;
		actionPanel.removeSelected();

		// Dialog ID 880 is the one handled by case 880 in both handleDialogResult and
		// handleDialogCancel.
		id = actionPanel.addMenuItem((byte) 1, 880, LocalizedStrings.xmsnLabels[16],
				body, MsnUtils.combineCodePoint('\u0406', (byte) 1),
				MsnUtils.combineCodePoint('\u0407', (byte) 4), null);

		actionPanel.hideItem(id);

		updateScreen(screenState, null);
	}

	private void showConfirmSave() {
		String message;
		message = LocalizedStrings.xmsnLabels[48];

		actionPanel.screen = canvas;
		actionPanel.removeSelected();
		int id = actionPanel.addMenuItem((byte) 1, 881, LocalizedStrings.uiLabels[244],
				message, MsnUtils.combineCodePoint('\u0403', (byte) 1), -1, null);
		actionPanel.hideItem(id);

		updateScreen(screenState, null);
	}

	private void showDeletePrompt() {
		String message;
		message = LocalizedStrings.xmsnLabels[49];

		actionPanel.screen = canvas;
		actionPanel.removeSelected();
		int id = actionPanel.addMenuItem((byte) 1, 882, LocalizedStrings.uiLabels[167],
				message, MsnUtils.combineCodePoint('\u0403', (byte) 1), -1, null);
		actionPanel.hideItem(id);

		updateScreen(screenState, null);
	}


	/**
	 * Handle the response to popup dialogs.
	 */
	private void handleDialogResult() {
		String update = "";
		int action = actionPanel.getSelectedValue();
		int selectedId = actionPanel.getSelectedId();
		Object content = actionPanel.getItemData(selectedId);
		// The selected value, ID and item data must all be read before removeSelected; afterwards
		// they can no longer be looked up from the panel.
		actionPanel.removeSelected();
		switch (action) {
			case 880:
				MsnUtils.getDisplay().setCurrent(canvas);
				defaultPolicy = 0;
				int index = selector.getCurrentOption();
				// Column 4 of the selected row is set to "0" before the slot state is written, so
				// the grid and the store agree.
				accountRows[index][4] = "0";

				settings.storeSelection((byte) 1, (byte) index);
				setReportMode((byte) 0);
				account.wakeWaiters();
				updateScreen(14, new Integer(15));
				System.gc();
				break;
			case 881:
				try {
					MsnUtils.getDisplay().setCurrent(canvas);
					processCommand(MsnUtils.combineCodePoint('\u00c4', (byte) 0), 0);
					System.gc();
					break;
				} catch (Exception e) {
					break;
				}
			case 883:
				resetSession();
				actionPanel.reset();
				screenState = previousState = 31;
				updateScreen(screenState, null);

				break;
			case 884:
				processCommand(245, 0);
				updateScreen(screenState, null);
				break;
			case 886:
				MsnUtils.getDisplay().setCurrent(canvas);
				canceled = false;
				processCommand(196, 0);
				break;

			case 893:
				actionPanel.reset();
				byte stat = account.getState();
				// States 2 and 0 always go to screen 15. State 5 goes there only once the session
				// is ready. Every other state goes to 31.
				if ((stat == 2) || (stat == 0)) {
					screenState = previousState = 15;
				} else if (stat == 5) {
					if (MsnClient.isLoggedIn()) {
						screenState = previousState = 15;
					} else {
						screenState = previousState = 31;
					}
				} else {
					screenState = previousState = 31;
				}
				break;

			case 899:
				if (screenState == 20) {
					update = formatList(
							account.getEndpoints(contactArray[activeIndex]));
				}
				actionPanel.reset();
				// A dialog dismissed while on screen 14 falls back to screen 31; any other screen
				// is kept.
				screenState = screenState == 14 ? 31 : screenState;
				break;

			case 990:
			case 991:
				String email = (String) content;

				boolean block = (action == 991);
				final int titleIndex = (block) ? 33 : 34;
				actionMode = block ? 7 : 8;
				showOptionDialog(titleIndex, 190, 600, (byte) 2);
				account.setContactBlocked(email, block);
				updateScreen(screenState, null);
				// This returns early, so the shared setCurrent(canvas) and refresh below do not
				// run for 990 and 991.
				return;

			case 996:
				askConfirm = false;
				processCommand(19, 0);
				break;
			default:
				break;
		}

		MsnUtils.getDisplay().setCurrent(canvas);
		// Cases 880 and 881 already refresh through updateScreen(14, ...) or processCommand, so
		// they skip the generic refresh.
		if (action != 880 && action != 881) {
			updateScreen(screenState, update);
		}
	}

	/**
	 * Handle the negative response to popup dialogs.
	 */
	private void handleDialogCancel() {
		final int action = actionPanel.getSelectedValue();
		actionPanel.removeSelected();
		switch (action) {
			case 111:
				// This restores the form that was showing and returns, so the canvas is not
				// brought back.
				MsnUtils.getDisplay().setCurrent(currentScreen);
				return;
			case 880:
				account.wakeWaiters();
				updateScreen(31, null);
				break;
			case 883:
				break;
			case 885:
				resetSession();
				actionPanel.reset();
				screenState = previousState = 31;
				break;
			case 896:
				LocalizedStrings.releaseHelp();
				handleEvent((byte) 45, new Integer(2010));
				return;
			case 996:
				askConfirm = true;
				break;
			default:
				updateScreen(screenState, null);
				break;
		}
		MsnUtils.getDisplay().setCurrent(canvas);
		updateScreen(screenState, null);
	}

	public final Displayable getDisplayable() {
		return currentScreen;
	}

	private void showOptionDialog(int titleIndex, int textIndex, int progressCmd, byte style) {
		int selected = actionPanel.addMenuItem((byte) 2, 995,
				LocalizedStrings.xmsnLabels[titleIndex], LocalizedStrings.uiLabels[textIndex],
				-1, -1, null);
		// The screen is refreshed both before and after the item order changes.
		updateScreen(screenState, null);
		actionPanel.setItemOrder(selected, progressCmd);
		updateScreen(screenState, null);
	}

	private boolean hasOpenChats() {

		// With no slot array there is nothing pending.
		if (slotUsed == null) return false;
		for (int i = 0; i < slotUsed.length; i++) {
			if (slotUsed[i] == 1) return true;
		}
		return false;
	}

	/**
	 * Returns true only when the chosen entry's state is 2 or 3.
	 */
	private boolean isAppearingOffline() {
		boolean result = false;
		// A negative count is reset to 1, and the reset is kept in the field.
		if (statusChoice < 0) statusChoice = 1;
		int entryState = entryIds[statusChoice];
		if (entryState == 3 || entryState == 2) {
			result = true;
		}
		return result;
	}

	/**
	 * Always refreshes to screen 31. The display is switched to the canvas unless the enabled flag
	 * is set, there are no unsaved edits, and one of the first slotCount - 1 rows has a non-blank
	 * first column.
	 */
	private void showStartScreen() {
		int count = 0;
		boolean dialogShown = false;
		boolean modified = loginPrompted;

		while (count < ContactStore.slotCount - 1) {
			if (!isBlankOrDefault(accountRows[count][0])) {
				dialogShown = true;
				break;
			}
			count++;
		}
		dialogShown = ContactStore.autoSignIn != 0 && !modified && dialogShown;
		updateScreen(31, null);
		if (!dialogShown) {
			MsnUtils.getDisplay().setCurrent(canvas);
		}
	}

	public final void itemStateChanged(Item itemChanged) {
		if (canvas != null) {
			canvas.refresh();
		}
	}

	/**
	 * Codes not listed here map to 0.
	 */
	public static int mapStatusCode(int presence) {
		int result = 0;
		switch (presence) {
			case 2:
				result = 1;
				break;
			case 3:
				result = 2;
				break;
			case 4:
			case 8:
				result = 3;
				break;
			case 5:
			case 6:
			case 7:
			case 9:
				result = 4;
				break;
			case 10:
				result = 20;
				break;
		}
		return result;
	}

	/**
	 * In basic mode the presence passes through unchanged. Otherwise 2 becomes 3 and everything
	 * else becomes 10. For example, (2, false) gives mapStatusCode(3) = 2, and (5, false) gives
	 * mapStatusCode(10) = 20.
	 */
	private static int mapStateCode(int presence, boolean basic) {
		int state;
		switch (presence) {
			case 2:
				state = basic ? 2 : 3;
				break;
			default:
				state = basic ? presence : 10;
				break;
		}
		return mapStatusCode(state);
	}

	/**
	 * This is an in-place bubble sort by name, ignoring case. ids and entries are swapped
	 * alongside names so that all three stay index-aligned. If the three lengths differ, nothing
	 * is sorted.
	 */
	private void sortEntries(String[] names, int[] ids) {
		if (entries.length != names.length || ids.length != entries.length || names.length != ids.length) {
			return;
		}

		boolean swapped;

		do {
			swapped = false;
			for (int i = 0; i < names.length - 1; i++) {
				if (names[i].toUpperCase().compareTo(names[i + 1].toUpperCase()) > 0) {
					String temp1 = names[i];
					names[i] = names[i + 1];
					names[i + 1] = temp1;
					int temp3 = ids[i];
					ids[i] = ids[i + 1];
					ids[i + 1] = temp3;
					Component temp2 = entries[i];
					entries[i] = entries[i + 1];
					entries[i + 1] = temp2;
					swapped = true;
				}
			}

		} while (swapped);
	}

	/**
	 * Ignored when there is no active index or no firstRows array.
	 */
	public final void setFirstRow(int row) {
		if (firstRows != null && activeIndex != -1) {
			firstRows[activeIndex] = row;
		}
	}

	public final int getScreenId() {
		return screenState;
	}

	/**
	 * Record IDs start at 1. A pos within the current record count overwrites that record; any
	 * other pos appends, and the appended record gets the store's next ID, which need not equal
	 * pos. Null or empty data and a pos of zero or less return false without touching the store.
	 * Every exception is swallowed and reported only as false.
	 */
	private static boolean saveRecord(RecordStore rs, byte[] data, int pos) {
		if (rs == null || data == null || data.length == 0 || pos <= 0) {
			return false;
		}
		boolean result;
		try {
			if (rs.getNumRecords() >= pos) {
				rs.setRecord(pos, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			result = true;
		} catch (RecordStoreNotOpenException rsnoe) {
			result = false;
		} catch (RecordStoreException rse) {
			result = false;
		} catch (Exception e) {
			result = false;
		}
		return result;
	}

	public final boolean isActive() {
		return allowReconnect;
	}

	public static void setStatusText(String value) {
		appName = value;
	}

	/**
	 * A lastEventTime of 0 means no elapsed time is pending. After adding, it is cleared so the
	 * same interval is never counted twice. For example, lastEventTime 10000 and a current time of
	 * 12500 add 2500 ms.
	 */
	public final void accumulateElapsed() {
		if (MsnClient.lastEventTime == 0) {
			return;
		}
		startTime += System.currentTimeMillis() - MsnClient.lastEventTime;
		MsnClient.lastEventTime = 0;
	}

	private static void saveSysInfo() {
		RecordStore rs;
		try {
			byte[] data = new byte[4];
			try {
				rs = RecordStore.openRecordStore("sysinfo", true);
			} catch (RecordStoreNotFoundException rs_ex) {
				rs = RecordStore.openRecordStore("sysinfo", true);
				rs.addRecord(null, 0, 0);
			}

			// Adds an empty record when the store is empty, so that record 1 exists before
			// setRecord(1, ...).
			if (rs.getNumRecords() == 0) {
				rs.addRecord(null, 0, 0);
			}

			// the flag is kept as a 4-byte value in record 1
			MsnUtils.writeIntBigEndian(MsnUtils.statusCode, data, 0);
			rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();

		} catch (Exception e) {
		}

	}

	public final void saveStatistics() {
		RecordStore rsStat = null;
		// startTime is in milliseconds and is stored in whole seconds. For example, 125400 becomes
		// "125".
		MsnUtils.messageBuffer[9/*X_TimeStamp*/] = startTime > 0
				? String.valueOf(startTime / 1000)
				: "0";
		try {
			rsStat = RecordStore.openRecordStore("stat", true);
			System.out.println(("RecordStore stat open()."));
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.statusStrings[0/*AUTH_Txid*/]), 1);
			try {
				// A null status defaults to "3" so that record 2 always receives a value.
				if (MsnUtils.messageBuffer[6/*X_LStatus*/] == null) {
					MsnUtils.messageBuffer[6/*X_LStatus*/] = "3";
				}
			} catch (Exception e) {
			}
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.messageBuffer[6/*X_LStatus*/]), 2);

			saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.messageBuffer[7/*X_DStatus*/]), 3);
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.messageBuffer[8/*X_Account*/]), 4);
			// A zero timestamp leaves record 5 as it was rather than overwriting it.
			if (!MsnUtils.messageBuffer[9/*X_TimeStamp*/].equals("0")) {
				saveRecord(rsStat, MsnUtils.writeUtfToBytes(MsnUtils.messageBuffer[9/*X_TimeStamp*/]), 5);
			}
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.receivedBytes)), 6);
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.sentBytes)), 7);
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.receivedCount)), 8);
			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.sentCount)), 9);

			saveRecord(rsStat, MsnUtils.writeUtfToBytes(String.valueOf(MsnUtils.retryCount)), 10);
			new StringBuffer("save getSubNoResult[AUTH_Txid]=").append(MsnUtils.statusStrings[0/*AUTH_Txid*/]).toString();
			new StringBuffer("save postSubNoResult[X_LStatus]=").append(MsnUtils.messageBuffer[6/*X_LStatus*/]).toString();
			new StringBuffer("save postSubNoResult[X_DStatus]=").append(MsnUtils.messageBuffer[7/*X_DStatus*/]).toString();
			new StringBuffer("save postSubNoResult[X_Account]=").append(MsnUtils.messageBuffer[8/*X_Account*/]).toString();
			new StringBuffer("save postSubNoResult[X_TimeStamp]=").append(MsnUtils.messageBuffer[9/*X_TimeStamp*/]).toString();
			new StringBuffer("save postSubNoResult[X_InMsgSize]=").append(MsnUtils.receivedBytes).toString();
			new StringBuffer("save postSubNoResult[X_OutMsgSize]=").append(MsnUtils.sentBytes).toString();
			new StringBuffer("save postSubNoResult[.X_InMsgNum]=").append(MsnUtils.receivedCount).toString();
			new StringBuffer("save postSubNoResult[X_OutMsgNum]=").append(MsnUtils.sentCount).toString();
			new StringBuffer("save postSubNoResult[X_Counter]=").append(MsnUtils.retryCount).toString();

			rsStat.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The counter is cleared even when saving failed.
		startTime = 0;
	}

	/**
	 * Elapsed time is accumulated before the system info is stored. The per-slot arrays are then
	 * cleared, which assumes slotUsed and firstRows are at least as long as contactArray.
	 */
	private void resetSession() {
		fromHighlight = false;
		accumulateElapsed();
		saveSysInfo();

		for (int i = 0; i < contactArray.length; i++) {
			slotUsed[i] = 0;
			contactArray[i] = null;
			firstRows[i] = 0;
		}
	}

	/**
	 * Records 1..n are read in order and trimmed. An empty store is seeded with ten placeholder
	 * entries and written back. The result is null if the store cannot be opened or read.
	 */
	private String[] loadCannedMessages() {
		String[] cannedMessages = null;
		RecordStore rs = null;
		try {

			rs = RecordStore.openRecordStore(cannedLogName, true/*create if necessary*/);
			if (rs.getNumRecords() != 0) {
				cannedMessages = new String[rs.getNumRecords()];
				for (int index = 0; index < rs.getNumRecords(); index++) {
					cannedMessages[index] = new String(rs.getRecord(index + 1), "UTF-8").trim();
				}
			} else {
				// Ten entries match the ten numbered rows built by buildList.
				cannedMessages = new String[]{
						"%#", "%#", "%#", "%#", "%#", "%#", "%#", "%#", "%#", "%#"
				};

				saveCannedMessages(rs, cannedMessages);
			}

		} catch (Exception rse) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException rsnoe) {
				} catch (RecordStoreException rse) {
				}
			}
		}
		return cannedMessages;
	}

	/**
	 * Entry i goes to record i + 1. A null entry throws inside the try, which stops the remaining
	 * writes. A null or empty buffer writes nothing.
	 */
	private void saveCannedMessages(RecordStore rstore, String[] buffer) {

		try {
			if (buffer != null && buffer.length > 0) {

				for (int index = 0; index < buffer.length; index++) {
					byte[] data = buffer[index].getBytes("UTF-8");
					saveRecord(rstore, data, index + 1);
				}

			}
		} catch (Exception ex) {
			ex.printStackTrace();

		}
	}

	/**
	 * Only record 1 is read. The result is null when the store is empty or any error occurs.
	 */
	private String readTimeOutLog() {
		String timeoutNum = null;

		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(timeOutLogName, true/*create if necessary*/);
			if (rs.getNumRecords() != 0) {

				timeoutNum = new String(rs.getRecord(1), "UTF-8");
			}

		} catch (Exception rse) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException rsnoe) {
				} catch (RecordStoreException rse) {
				}
			}
		}
		return timeoutNum;
	}

	/**
	 * A null argument deletes the store if it holds record 1. Otherwise record 1 is overwritten, or a first
	 * record is added to an empty store.
	 */
	public final void resetTimeOutLog(String netTimeOutStr) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(timeOutLogName, true/*create if necessary*/);
			if (rs.getNumRecords() != 0) {
				if (netTimeOutStr != null) {
					byte[] data = netTimeOutStr.getBytes("UTF-8");
					rs.setRecord(1, data, 0, data.length);
				} else {
					// The store goes with its record, so the next record added is record 1 again.
					rs.closeRecordStore();
					rs = null;
					RecordStore.deleteRecordStore(timeOutLogName);
				}
			} else {
				if (netTimeOutStr != null) {
					byte[] data = netTimeOutStr.getBytes("UTF-8");
					rs.addRecord(data, 0, data.length);
				}
			}


		} catch (Exception rse) {
		} finally {
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreNotOpenException rsnoe) {
				} catch (RecordStoreException rse) {
				}
			}
		}
	}

	private void buildList(String saveContent[]) {
		Font font = MsnUtils.defaultFont;
		listTop = canvas.addText(
				0/*offset*/, LocalizedStrings.uiLabels[250]);

		canvas.addAction('\u0016', (byte) 4);
		canvas.addAction('\u0017', (byte) 1);
		canvas.addAction('j', (byte) 2);

		int width = canvas.getWidth();
		int contentWidth = width - ProgressBar.trackWidth;
		// initialCanvasHeight is used only in full-height mode and only when it exceeds the canvas height.
		int contentHeight
				= canvas.extendedHeight && initialCanvasHeight > canvas.getHeight() ?
				initialCanvasHeight : canvas.getHeight();
		contentHeight = canvas.fitHeight(contentHeight);
		cannedList = new ScrollableList(0 + ScrollableList.padding,
									 listTop,
									 contentWidth - ScrollableList.padding,
									 contentHeight);
		ScrollableList.margin = 0;

		cannedList.setListener(new CannedMessageStore(this));
		int y = listTop;

		items = new TextItem[saveContent.length];
		for (int i = 0; i < saveContent.length; ++i) {
			StringBuffer label = new StringBuffer();
			// Items are labelled 1. to 9., and the tenth is labelled 0.
			label.append(i + 1 == 10
				?  "0" :
				String.valueOf(i + 1))
					.append(".");
			int numberWidth = font.stringWidth(label.toString());

			// the item starts right after its number label
			items[i] = new TextItem(cannedList,
											   0 + ScrollableList.padding + numberWidth,
											   y,
											   cannedList.getWidth() - numberWidth,
											   24,
											   label.toString(),
											   MsnUtils.defaultFont,
											   (byte) 2,
											   true,
											   TextItem.TYPE_TEXT);
			items[i].setSingleLine(true);
			items[i].setTitle(LocalizedStrings.uiLabels[250]);
			items[i].enableEditing(true);
			items[i].clearFocus(false);
			items[i].setHighlighted(true);
			items[i].enableText(true);

			items[i].appendText(saveContent[i],
										   -1,
										   MsnUtils.defaultFont,
										   0x3681FF,
										   false,
										   true);

			items[i].setText(saveContent[i]);

			items[i].setUnlimitedInput(128);

			items[i].setImage( (MsnUtils.emoticonImage));
			cannedList.addItem(items[i]);

			// Items are stacked vertically, each starting where the previous one ended.
			y += items[i].getHeight();
		}

		canvas.addWidget(cannedList, 0 +
									ScrollableList.padding,
									listTop,
									4 /* anchor */);

		// The drag limit is set after all items are added, so it covers the full content height.
		int dragMaxY = cannedList.getContentHeight();
		cannedList.setDragY(dragMaxY);
	}

	private String getSelectedText() {
		// Assumes a row is selected and that the list and items were built together by buildList.
		return items[cannedList.selectedIndex].getText();
	}

	public final QueuedSubscriber[] getOpenChats() {
		return contactArray;
	}


	/**
	 * The policy is stored first, because the preset-0 slot is written with the new value.
	 */
	public final void setReportMode(byte mode) {
		defaultPolicy = mode;
		settings.saveProfile(
				(byte) 1, -1, (byte) ContactStore.profiles[0].savePassword,
									  ContactStore.profiles[0].loginName,
									  ContactStore.profiles[0].password,
									  (byte) ContactStore.profiles[0].loginFlag,
									  defaultPolicy);
	}

	public final void showClearConfirm() {
		// canceled is cleared before the dialog opens. Case 886 clears it again on confirm.
		canceled = false;
		actionPanel.screen = canvas;
		actionPanel.removeSelected();
		int dialog = actionPanel.addMenuItem((byte) 1,
							886, LocalizedStrings.uiLabels[255],
							LocalizedStrings.xmsnLabels[53],
							MsnUtils.combineCodePoint('\u0409', (byte) 1),
							MsnUtils.combineCodePoint('\u040a', (byte) 4), null);
		actionPanel.hideItem(dialog);

		updateScreen(screenState, null);
	}

	public final void hideProgress() {
		actionPanel.dismissTop();
	}
}
