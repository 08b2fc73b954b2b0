package messaging;

import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine the MIDlet starts: loads the images, keeps the saved accounts and options in the
 * record store "profiles" and runs the ChatController. Every record is a list of fields, each
 * ended by the control character 0x02 (read back with MsnUtils.splitToVector).
 */
public final class ContactStore extends Thread {

    // Record 1: the options, in the order saveOptions takes them, then lastSlot
    public static int language;
    public static int theme;
    public static int alertSound = 1;
    // Contact-list view: 0 groups and offline, 1 groups only, 2 online and offline
    public static int contactListView;
    public static int alertVibrate = 1;
    // Account row + 1 to sign in with automatically, 0 for none
    public static int autoSignInProfile;
    // Initial status
    public static int initialStatus;
    public static int showTimestamps;
    public static int autoSignIn;
    public static int version;
    // Row of the account list selected last
    public static int lastSlot;

    // Record 2: the profile signed in last: login, password, save-password flag, sign-in flag,
    // policy; null until one is saved
    public static String[] savedSettings;

    // Record 3: the account rows, each login, password, save-password flag, sign-in flag, policy
    public static int rows = 3;
    public static int columns = 5;
    // The account list shows the first slotCount - 1 rows
    public static int slotCount = 4;
    private static String[] grid;

    // Initial size of the field lists MsnUtils.splitToVector reads
    public static int listCapacity = 15;

    public static ChatController client;
    // Account profiles; the controller itself holds the profile fields
    public static ChatController[] profiles;

    private static final String STORE = "profiles";

    public final void run() {
        try {
            // ScrollBar and ProgressBar read these in their static initialisers
            MsnUtils.scrollImage = Image.createImage("/res/scroll.png");
            MsnUtils.rowIconImage = MsnUtils.scrollImage;
            MsnUtils.indicatorImage = Image.createImage("/res/scroll_end.png");
            MsnUtils.shadowImage = Image.createImage("/res/icons17.png");
            MsnUtils.arrowImage = Image.createImage("/res/bars.png");
            MsnUtils.softkeyBarImage = Image.createImage("/res/softkeys.png");
            MsnUtils.iconImage = Image.createImage("/res/corner.png");
            MsnUtils.footerImage = Image.createImage("/res/footer.png");
            MsnUtils.altFooterImage = Image.createImage("/res/footer_help.png");
            MsnUtils.highlightImage = Image.createImage("/res/from.png");
            MsnUtils.emoticonImage = Image.createImage("/res/emoticons.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        load();
        if (language != LocalizedStrings.getRequestedLanguage()) {
            LocalizedStrings.detectLanguage(language);
            LocalizedStrings.loadAll(LocalizedStrings.getLanguage());
        }
        client = new ChatController(MsnMIDlet.instance, this, (byte) 1);
        profiles = new ChatController[] { client, client };
        client.init();
    }

    private static void load() {
        language = LocalizedStrings.getRequestedLanguage();
        savedSettings = null;
        grid = new String[rows * columns];
        for (int i = 0; i < grid.length; i++) {
            // an empty row: no login, not saved, no auto sign-in, policy 1
            grid[i] = i % columns == 2 || i % columns == 3 ? "0" : i % columns == 4 ? "1" : "";
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() >= 3) {
                Vector v = read(rs, 1);
                language = parse(v, 0);
                theme = parse(v, 1);
                alertSound = parse(v, 2);
                contactListView = parse(v, 3);
                alertVibrate = parse(v, 4);
                autoSignInProfile = parse(v, 5);
                initialStatus = parse(v, 6);
                showTimestamps = parse(v, 7);
                autoSignIn = parse(v, 8);
                version = parse(v, 9);
                lastSlot = parse(v, 10);
                v = read(rs, 2);
                if (v.size() == columns) {
                    savedSettings = new String[columns];
                    v.copyInto(savedSettings);
                }
                v = read(rs, 3);
                for (int i = 0; i < v.size() && i < grid.length; i++) {
                    grid[i] = (String) v.elementAt(i);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Vector read(RecordStore rs, int id) throws Exception {
        byte[] b = rs.getRecord(id);
        return MsnUtils.splitToVector(b == null ? "" : MsnUtils.bytesToUtf8(b), '\u0002');
    }

    private static int parse(Vector v, int i) {
        return Integer.parseInt((String) v.elementAt(i));
    }

    private static void write() {
        StringBuffer options = new StringBuffer();
        int[] values = { language, theme, alertSound, contactListView, alertVibrate, autoSignInProfile, initialStatus,
                showTimestamps, autoSignIn, version, lastSlot };
        for (int i = 0; i < values.length; i++) {
            options.append(values[i]).append('\u0002');
        }
        StringBuffer profile = new StringBuffer();
        for (int i = 0; savedSettings != null && i < savedSettings.length; i++) {
            profile.append(savedSettings[i]).append('\u0002');
        }
        StringBuffer rowsText = new StringBuffer();
        for (int i = 0; i < grid.length; i++) {
            rowsText.append(grid[i]).append('\u0002');
        }
        String[] records = { options.toString(), profile.toString(), rowsText.toString() };
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            for (int i = 0; i < records.length; i++) {
                byte[] b = MsnUtils.stringToUtf8Bytes(records[i]);
                if (rs.getNumRecords() > i) {
                    rs.setRecord(i + 1, b, 0, b.length);
                } else {
                    rs.addRecord(b, 0, b.length);
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The fields of account row `row`, or of every row for -1, `columns` fields a row.
     */
    public final Vector loadEntries(byte type, int row) {
        Vector v = new Vector(listCapacity);
        for (int i = 0; i < grid.length; i++) {
            if (row == -1 || i / columns == row) {
                v.addElement(grid[i]);
            }
        }
        return v;
    }

    /**
     * Saves account row `row`, or for -1 the profile to sign in with (savedSettings).
     */
    public final void saveProfile(byte type, int row, byte savePassword, String login, String password,
                                  byte loginFlag, byte policy) {
        String[] fields = { login, password, String.valueOf(savePassword), String.valueOf(loginFlag),
                String.valueOf(policy) };
        if (row == -1) {
            savedSettings = fields;
        } else {
            System.arraycopy(fields, 0, grid, row * columns, columns);
        }
        write();
    }

    public final void saveOptions(byte language, byte theme, byte alertSound, byte contactListView, byte alertVibrate,
                                  byte autoSignInProfile, byte initialStatus, byte showTimestamps, byte autoSignIn,
                                  int version) {
        ContactStore.language = language;
        ContactStore.theme = theme;
        ContactStore.alertSound = alertSound;
        ContactStore.contactListView = contactListView;
        ContactStore.alertVibrate = alertVibrate;
        ContactStore.autoSignInProfile = autoSignInProfile;
        ContactStore.initialStatus = initialStatus;
        ContactStore.showTimestamps = showTimestamps;
        ContactStore.autoSignIn = autoSignIn;
        ContactStore.version = version;
        write();
    }

    public final void storeSelection(byte type, byte row) {
        lastSlot = row;
        write();
    }

    public static void saveLanguage() {
        language = LocalizedStrings.getRequestedLanguage();
        write();
    }

    public final void signIn(byte type) {
        client.processCommand(MsnUtils.combineCodePoint('\u00c4', (byte) 0), 0);
    }

    public final void saveProfiles() {
        write();
    }

    public static void shutdown() {
        write();
    }

    public final void refresh() {
        load();
    }

    public final void register(ChatController controller) {
        client = controller;
        profiles[0] = controller;
    }

    /**
     * The number of account rows with a login.
     */
    public static int profileCount() {
        int n = 0;
        for (int i = 0; i < rows; i++) {
            if (grid[i * columns].length() != 0) {
                n++;
            }
        }
        return n;
    }

    public static boolean hasSavedSettings() {
        return savedSettings != null;
    }
}
