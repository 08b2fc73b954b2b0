package messaging;

import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import xmsn.protocol.ChatSession;
import xmsn.protocol.Contact;
import xmsn.protocol.GroupInfo;
import messaging.text.MsnClient;
import xmsn.protocol.Persistence;

public final class ChatController implements
    CommandListener,
    ItemStateListener

{

    private ScrollableList session;
    private int itemCount = 10;
    private TextItem[] items;
    private boolean nameAndStatusChanged = false;
    private String statusText;
    private PopupManager popups;
    private Displayable currentScreen = null;
    private boolean suspended = false;
    private boolean searching = false;
    public static int lastSelected = -1;
    private boolean restoreFocus = true;
    private int currentAccount = -1;
    private String[][] accountRows;
    private boolean returnToAccounts = false;
    private boolean quitting = false;
    private boolean signedOut = false;
    private boolean pendingSignIn = false;
    private boolean allowReconnect = true;
    private boolean menuShown = false;
    private boolean accountChanged;
    private int selectedAccount;
    private boolean skipAutoLoginWarning;
    byte loginSlot;
    private AppSettings settings;
    private int pickedAccount = 0;
    public static String appName = null;
    private int lineWidth;
    private Chat[] listedChats;
    private int[] statusCodes;
    private AccountListView accountView;
    private int accountTarget;
    private int editedRow;
    private boolean accountEdited;
    private int waitReason = 0;
    private int[] menuOrder = {1, 4, 6, 7, 8, 9, 2};
    private int screenState;
    private int previousState;
    public ChatCanvas canvas;
    private int returnState;
    private int queuedAction;
    private ListWidget currentList;
    private ListWidget secondaryList;
    private EditSession activeForm;
    private EditSession activeInput;
    private byte groupIndex;
    private Contact[] contacts = null;
    private int selectedContact;
    private int statusChoice;
    private String alertTitle;
    private String alertText;
    private MsnConnection connection;
    protected MsnClient account;
    private int historyPage;
    private int previousChat = -1;
    private int currentChat = -1;
    private int lastChat = -1;
    private Vector[] historyLines;
    private Vector[] historyTexts;
    private String[] drafts;
    private Vector[] draftParts;
    private Vector accountFields;
    private ChatSession[] chats;
    private byte[] slotUsed;
    private int[] unreadCounts;
    private Vector savedDraftParts;
    private String savedDraft;
    protected String loginName = "";
    protected String password = "";
    protected int savePassword = 0;
    protected int loginFlag = 0;
    public volatile byte loginStatus = 1;
    protected boolean accountEnabled = false;
    private boolean warnAutoLogin = true;
    private int savedSelection;
    private int savedScroll;
    private int infoPage = 0;
    private int nextInfoPage = -1;
    private boolean passwordEntered;
    private boolean fromHighlight = false;
    private String timeOutLogName = "TimeOutLog";
    public boolean canceled = false;

    // Runs the UI action packed into command; argument carries a row or a paging direction.
    public final void handleCommand(int command, int argument) {
        char action;
        dispatch: while (true) {
            syncLogin: {
                actions: switch (action = MsnUtils.commandId(command)) {
                    case '\u0001':
                    case '\f':
                        break syncLogin;
                    case '\u0002':
                        return;
                    case '\u0003':
                        showScreen(6, (Object) null);
                        return;
                    case '\u0004':
                        showScreen(7, (Object) null);
                        return;
                    case '\u0005':
                        {
                            byte state = account.getState();
                            if (previousState == 20) {
                                showScreen(20, (Object) joinNames(sortContacts(account.getEntries(chats[currentChat]))));
                                return;
                            }
                            if (previousState == 14 && screenState == 22 && state != 2) {
                                connection.setConnected(false);
                                showScreen(31, (Object) null);
                                return;
                            }
                            if (screenState == 22 && (state == 5 || state == 0)) {
                                showScreen(previousState, (Object) null);
                            } else {
                                if (screenState == 22 && state != 2) {
                                    if (account.failureCount == 0 && account.loginPending) {
                                        showScreen(47, (Object) null);
                                        return;
                                    }
                                    showScreen(31, (Object) null);
                                    return;
                                }
                                if (screenState == 7) {
                                    LocalizedStrings.setLanguage(LocalizedStrings.currentLanguage());
                                    AppSettings.saveLanguage();
                                    showScreen(previousState, (Object) null);
                                    return;
                                }
                            }
                            switch (screenState) {
                                case 6:
                                    if (nextInfoPage != -1) {
                                        infoPage = nextInfoPage;
                                        nextInfoPage = -1;
                                        showScreen(6, (Object) null);
                                        return;
                                    }
                                    infoPage = 0;
                                    LocalizedStrings.releaseHelp();
                                    showScreen(previousState, (Object) null);
                                    return;
                                case 8:
                                    showScreen(returnState, (Object) null);
                                    return;
                                case 20:
                                    if (canvas.isChatVisible()) {
                                        canvas.clearCommands();
                                        canvas.addCommand(activeForm.getText() != null && activeForm.getText().length() != 0 ? '\u000f' : '^',
                                                (byte) 4);
                                        canvas.addCommand('I', (byte) 1);
                                        canvas.addCommand('\u0010', (byte) 1);
                                        canvas.addCommand('\u00fa', (byte) 1);
                                        if (account.getState() == 0 && MsnClient.canEnableMobile()) {
                                            canvas.addCommand('\u00f5', (byte) 1);
                                        }
                                        canvas.addCommand('\u0011', (byte) 1);
                                        canvas.addCommand('\u0013', (byte) 1);
                                        if (statusChoice < 0) {
                                            statusChoice = 1;
                                        }
                                        int status;
                                        if ((status = statusCodes[statusChoice]) != 3 && status != 2) {
                                            canvas.addCommand('H', (byte) 1);
                                            canvas.addCommand('H', (byte) 2);
                                        }
                                        canvas.addCommand('^', (byte) 1);
                                        canvas.setEditing(false);
                                        canvas.setHeader(0, joinNames(sortContacts(account.getEntries(chats[currentChat]))));
                                        return;
                                    }
                                    break actions;
                                case 21:
                                    showScreen(20, (Object) sortContacts(account.getEntries(chats[currentChat])));
                                    return;
                                case 27:
                                    showScreen(26, (Object) null);
                                    return;
                                case 32:
                                    {
                                        accountEdited = true;
                                        int fieldIndex = 4 * pickedAccount;
                                        int profile = accountTarget == 1 ? 0 : 1;
                                        String login = (String) accountFields.elementAt(fieldIndex);
                                        String pass = (String) accountFields.elementAt(fieldIndex + 1);
                                        AppSettings.profiles[profile].loginName = login;
                                        AppSettings.profiles[profile].password = pass;
                                        String saveFlag = (String) accountFields.elementAt(fieldIndex + 2);
                                        String extraFlag = (String) accountFields.elementAt(fieldIndex + 3);
                                        AppSettings.profiles[profile].savePassword = saveFlag.compareTo("0") == 0 ? 0 : 1;
                                        AppSettings.profiles[profile].loginFlag = extraFlag.compareTo("0") == 0 ? 0 : 1;
                                        showScreen(31, (Object) null);
                                        return;
                                    }
                                case 34:
                                    searching = false;
                                    showScreen(15, (Object) null);
                                    return;
                                case 36:
                                case 50:
                                    MsnUtils.loginType = 0;
                                    break;
                                case 37:
                                    break;
                                case 48:
                                    showScreen(8, (Object) null);
                                    return;
                                case 49:
                                    this.secondaryList = null;
                                    showScreen(previousState, (Object) null);
                                    return;
                                default:
                                    showScreen(previousState, (Object) null);
                                    return;
                            }
                            canvas.resetCommands();
                            restoreFocus = true;
                            showScreen(previousState, (Object) null);
                            return;
                        }
                    case '\u0006':
                    case '\u00c9':
                    case '\u00cb':
                        if (screenState == 26) {
                            int selected = currentList.getSelectedIndex();
                            int slot;
                            for (slot = 0; slot < chats.length; slot++) {
                                if (slotUsed[slot] == 1 && chats[slot] == listedChats[selected]) {
                                    currentChat = slot;
                                    break;
                                }
                            }
                            if (slot >= chats.length) {
                                new StringBuffer("UIA: ").append(slot).toString();
                                return;
                            }
                            listedChats = null;
                            chats[currentChat].setAlert(false);
                            showScreen(20, (Object) joinNames(sortContacts(account.getEntries(chats[currentChat]))));
                            return;
                        }
                        selectedContact = currentList.getSelectedIndex();
                        if (contacts[selectedContact].isOnline()) {
                            String address = contacts[selectedContact].getAddress();
                            if (account.listTypeOf(address) == 2 && !canChatWith(address) || account.listTypeOf(address) == 2 && !canChatWith(address)) {
                                break;
                            }
                            int noOpenChat = 1;
                            Vector existing = chatsWithContact(address);
                            int index = 0;
                            while (index < existing.size()) {
                                ChatSession chat = (ChatSession) existing.elementAt(index);
                                Contact[] members;
                                if ((members = account.getEntries(chat)) != null && members.length > 1) {
                                    index++;
                                    continue;
                                }
                                noOpenChat = 0;
                                for (int slot = 0; slot < chats.length; slot++) {
                                    if (chat == chats[slot]) {
                                        currentChat = slot;
                                        break;
                                    }
                                }
                                chat.setAlert(false);
                                showScreen(20, (Object) joinNames(sortContacts(account.getEntries(chats[currentChat]))));
                                break;
                            }
                            if (noOpenChat != 0 && contacts[selectedContact].isOnline()) {
                                if (Runtime.getRuntime().freeMemory() < 10240L) {
                                    alertTitle = null;
                                    alertText = LocalizedStrings.errorMessages[26];
                                    showScreen(22, (Object) null);
                                    return;
                                }
                                currentChat = findFreeSlot();
                                if (currentChat < 0) {
                                    alertTitle = "";
                                    alertText = LocalizedStrings.errorMessages[26];
                                    showScreen(22, (Object) null);
                                    groupIndex = (byte) lastGroupIndex();
                                    return;
                                }
                                chats[currentChat] = account.openChat(address);
                                if (chats[currentChat] == null) {
                                    slotUsed[currentChat] = 0;
                                    alertTitle = LocalizedStrings.errorMessages[27];
                                    alertText = LocalizedStrings.errorMessages[28];
                                    showScreen(22, (Object) null);
                                    return;
                                }
                                canvas.setHeader(0, LocalizedStrings.errorMessages[29]);
                                canvas.setPrompt("", LocalizedStrings.errorMessages[30]);
                                canvas.clearCommands();
                                canvas.repaint();
                                canvas.serviceRepaints();
                                showScreen(20, (Object) joinNames(sortContacts(account.getEntries(chats[currentChat]))));
                                return;
                            }
                        }
                        break;
                    case '\u0007':
                        if (account.getState() != 4) {
                            canvas.nameField = null;
                            showScreen(19, (Object) null);
                            return;
                        }
                        alertTitle = "";
                        alertText = LocalizedStrings.notices[10];
                        showScreen(22, (Object) null);
                        return;
                    case '\b':
                        if (account.getState() != 4) {
                            showScreen(0, "");
                            return;
                        }
                        alertTitle = "";
                        alertText = LocalizedStrings.notices[10];
                        showScreen(22, (Object) null);
                        return;
                    case '\t':
                        if (account.getState() != 4) {
                            selectedContact = currentList.getSelectedIndex();
                            if (selectedContact >= 0) {
                                showScreen(18, (Object) null);
                                return;
                            }
                            break;
                        }
                        alertTitle = "";
                        alertText = LocalizedStrings.notices[10];
                        showScreen(22, (Object) null);
                        return;
                    case '\n':
                    case '\u00b6':
                    case '\u00bb':
                    case '\u00d5':
                    case '\u00d6':
                        {
                            if ((action == '\u00b6' || action == '\u00bb') && currentList != null) {
                                savedSelection = currentList.getSelectedIndex();
                                savedScroll = currentList.getScrollOffset();
                            }
                            int selected;
                            if ((selected = currentList.getSelectedIndex()) > -1) {
                                String address = contacts[selected].getAddress();
                                boolean blocked = MsnClient.isBlocked(contacts[selected]);
                                currentList.setMarked(selected, blocked);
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
                                    restoreFocus = false;
                                }
                                popups.show((byte) 5, popupId, LocalizedStrings.errorMessages[titleId],
                                        new StringBuffer(String.valueOf(LocalizedStrings.errorMessages[textId])).append(" ").append(address).toString(),
                                        MsnUtils.encode('\u0403', (byte) 1), MsnUtils.encode('\u0404', (byte) 4), address);
                                showScreen(screenState, (Object) null);
                                return;
                            }
                            break;
                        }
                    case '\u000b':
                        returnState = screenState;
                        showScreen(8, (Object) null);
                        return;
                    case '\u000e':
                        switch (screenState) {
                            case 8:
                                {
                                    int[] values;
                                    AppSettings.alertSound = (values = currentList.getValues())[0];
                                    AppSettings.alertVibrate = values[1];
                                    AppSettings.showOffline = values[2];
                                    AppSettings.backlight = values[3];
                                    AppSettings.showTimestamps = values[4];
                                    if ((AppSettings.autoSignIn = values[5]) == 1) {
                                        AppSettings.showOffline = 0;
                                        AppSettings.autoSignInProfile = selectedAccount + 1;
                                        MsnClient.setAutoSignIn(true);
                                    } else {
                                        MsnClient.setAutoSignIn(false);
                                    }
                                    commandAction(canvas.backCommand, canvas);
                                    if (AppSettings.autoSignIn == 1) {
                                        saveAutoLogin();
                                        return;
                                    }
                                    break actions;
                                }
                            case 19:
                                {
                                    int statusChanged = 0;
                                    int nameChanged = 0;
                                    statusChoice = currentList.getSelectedIndex();
                                    if (statusChoice >= 3) {
                                        int status = statusCodes[statusChoice - 3];
                                        statusChoice -= 3;
                                        if (status == 2) {
                                            status = 3;
                                        }
                                        if (account.setStatus((byte) status)) {
                                            statusChanged = 1;
                                        }
                                    }
                                    if (canvas.nameField != null) {
                                        if (account.setNickname(canvas.nameField.getString())) {
                                            MsnUtils.pendingRequests--;
                                            nameChanged = 1;
                                        }
                                    } else if (account.setNickname(account.getNickname())) {
                                        MsnUtils.pendingRequests--;
                                        nameChanged = 1;
                                    }
                                    nameAndStatusChanged = nameChanged != 0 && statusChanged != 0;
                                    if (nameChanged != 0 || statusChanged != 0) {
                                        waitReason = 3;
                                        startWait(38, 190, 600, (byte) 2);
                                        MsnUtils.pendingRequests++;
                                    }
                                    Persistence.save();
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    case '\u000f':
                        if (activeForm != null) {
                            activeForm.backspace();
                        }
                        if (activeForm != null && activeForm.length() == 0 && (savedDraft == null || savedDraft.length() == 0)) {
                            canvas.addCommand('^', (byte) 4);
                            return;
                        }
                        break;
                    case '\u0010':
                        {
                            if (activeForm != null) {
                                activeForm.finishInput();
                            }
                            canvas.clearCommands();
                            canvas.addCommand('\u0017', (byte) 1);
                            canvas.addCommand('\u007f', (byte) 2);
                            canvas.addCommand('\u0005', (byte) 4);
                            canvas.setHeader(0, LocalizedStrings.errorMessages[16]);
                            canvas.setEditing(true);
                            activeInput = activeForm;
                            return;
                        }
                    case '\u0011':
                        showScreen(21, (Object) null);
                        return;
                    case '\u0012':
                        if (account.getState() != 0 && screenState != 7 && screenState != 6) {
                            showScreen(26, (Object) null);
                            return;
                        }
                        break;
                    case '\u0013':
                    case '\u00cc':
                        break dispatch;
                    case '\u0014':
                        if (screenState != 34) {
                            if (screenState == 27) {
                                historyPage += argument > 0 ? 1 : -1;
                            } else {
                                int selected = currentList.getSelectedIndex();
                                if (screenState == 26) {
                                    for (int slot = 0; slot < chats.length; slot++) {
                                        if (slotUsed[slot] == 1 && chats[slot] == listedChats[selected]) {
                                            currentChat = slot;
                                            break;
                                        }
                                    }
                                }
                                historyPage = 0;
                            }
                            showScreen(27, (Object) LocalizedStrings.errorMessages[202]);
                            return;
                        }
                        break;
                    case '\u0015':
                        if (isValidLogin(loginName) && password.length() != 0) {
                            handleCommand(MsnUtils.encode('J', (byte) 0), -1);
                            if (AppSettings.profiles[0].accountEnabled && chats != null) {
                                for (int slot = 0; slot < chats.length; slot++) {
                                    chats[slot] = null;
                                    slotUsed[slot] = 0;
                                    unreadCounts[slot] = 0;
                                }
                                canvas.clearCommands();
                                canvas.addCommand('\u0016', (byte) 4);
                                canvas.setMode(5);
                                savedSelection = 0;
                                savedScroll = 0;
                                currentList = null;
                                if (AppSettings.profiles[0].accountEnabled) {
                                    connection.setListener(this);
                                    connection.login(loginName, password);
                                    return;
                                }
                            }
                            break;
                        }
                        handleCommand(MsnUtils.encode('\u0002', (byte) 1), 0);
                        return;
                    case '\u0016':
                        switch (screenState) {
                            case 14:
                                if (account.getState() == 2 || canvas.progress() >= 50) {
                                    account.cancelLogin();
                                }
                                allowReconnect = false;
                                break;
                            case 16:
                                canvas.setMode(0);
                            case 47:
                                if (account.loginPending) {
                                    account.loginPending = false;
                                    account.resumeLogin();
                                    showScreen(14, (Object) null);
                                    return;
                                }
                                if (pendingSignIn) {
                                    pendingSignIn = false;
                                    handleCommand(MsnUtils.encode('\f', (byte) 0), 0);
                                    return;
                                }
                                showScreen(account.isSignedIn() ? 15 : 31, (Object) null);
                            default:
                                return;
                            case 18:
                            case 33:
                            case 56:
                                showScreen(previousState, (Object) null);
                                return;
                            case 19:
                                screenState = previousState;
                                showScreen(previousState, (Object) null);
                                return;
                            case 24:
                                break;
                        }
                        connection.setConnected(false);
                        if (MsnUtils.loginType == 1 && MsnUtils.pendingLoginType == 1) {
                            MsnUtils.pendingLoginType = 0;
                        } else if (MsnUtils.loginType == 0) {
                            MsnUtils.pendingLoginType = 0;
                        }
                        if (AppSettings.profileCount() > 1) {
                            showScreen(35, (Object) null);
                            return;
                        }
                        showScreen(31, (Object) null);
                        return;
                    case '\u0017':
                    case '1':
                    case '\u007f':
                        switch (screenState) {
                            case 6:
                                if (currentList != null) {
                                    nextInfoPage = currentList.getSelectedIndex();
                                    showScreen(6, (Object) null);
                                    return;
                                }
                                break actions;
                            case 18:
                                return;
                            case 19:
                                statusChoice = currentList.getSelectedIndex();
                                if (statusChoice == 1) {
                                    int next = MsnUtils.encode('\u00d2', (byte) 0);
                                    statusChoice -= 3;
                                    handleCommand(next, 0);
                                    return;
                                }
                                return;
                            case 20:
                                {
                                    int next = MsnUtils.encode('\u0005', (byte) 4);
                                    setDraft(canvas.getInputText());
                                    handleCommand(next, 0);
                                    activeInput = null;
                                    return;
                                }
                            case 21:
                                {
                                    int selected = currentList.getSelectedIndex();
                                    String address = contacts[selected].getAddress();
                                    account.invite(chats[currentChat], address);
                                    showScreen(previousState, (Object) joinNames(sortContacts(account.getEntries(chats[currentChat]))));
                                    contacts = null;
                                    return;
                                }
                            case 28:
                                restoreFocus = false;
                                handleCommand(19, 0);
                                return;
                            case 31:
                                {
                                    int focused = this.accountView.focusedIndex();
                                    this.accountView.setSelected((byte) focused);
                                    handleCommand(MsnUtils.encode('J', (byte) 0), focused);
                                    return;
                                }
                            case 33:
                                selectedAccount = this.accountView.getSelectedIndex();
                                accountChanged = true;
                                if (currentAccount == this.editedRow) {
                                    AppSettings.profiles[0].loginName = "";
                                    AppSettings.profiles[0].password = "";
                                    AppSettings.profiles[0].savePassword = 0;
                                    AppSettings.profiles[0].loginStatus = 1;
                                    settings.saveProfile((byte) 1, -1, (byte) 0, "", "", (byte) 0, (byte) 1);
                                }
                                this.accountRows[this.editedRow][0] = "";
                                this.accountRows[this.editedRow][1] = "";
                                this.accountRows[this.editedRow][2] = "0";
                                this.accountRows[this.editedRow][3] = "0";
                                this.accountRows[this.editedRow][4] = "1";
                                settings.saveProfile((byte) 1, this.editedRow, (byte) 0, "", "", (byte) 0, (byte) 1);
                                if (AppSettings.autoSignInProfile == this.editedRow + 1) {
                                    AppSettings.autoSignInProfile = 0;
                                    settings.saveOptions((byte) AppSettings.language, (byte) AppSettings.theme, (byte) AppSettings.alertSound,
                                            (byte) AppSettings.backlight, (byte) AppSettings.alertVibrate, (byte) AppSettings.autoSignInProfile,
                                            (byte) AppSettings.showOffline, (byte) AppSettings.showTimestamps, (byte) AppSettings.autoSignIn,
                                            MsnUtils.usesByteVersion() ? (int) (byte) AppSettings.version : AppSettings.version);
                                }
                                showScreen(previousState, (Object) null);
                                return;
                            case 36:
                                handleCommand(12, 0);
                                return;
                            case 37:
                                handleCommand(10, 0);
                                showScreen(15, (Object) null);
                                return;
                            case 50:
                                handleCommand(1 == MsnUtils.loginType ? 233 : 1, 0);
                                return;
                            case 56:
                                {
                                    StringBuffer inserted = new StringBuffer(pickedText());
                                    String text = activeForm.getText();
                                    Vector parts = activeForm.getLines();
                                    int cursor = activeForm.getCursor();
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
                                    if ((message = new StringBuffer(buildMessage(text, parts))).length() + inserted.length() < 256) {
                                        message.insert(cursor + adjustOffset(message.toString(), 1, markers), inserted.toString());
                                        setDraft(message.toString());
                                        activeForm.setContent(savedDraft, savedDraftParts, savedDraft.length());
                                    }
                                    drafts[currentChat] = activeForm.getText();
                                    draftParts[currentChat] = activeForm.getLines();
                                    savedDraft = "";
                                    showScreen(previousState, (Object) joinNames(sortContacts(account.getEntries(chats[currentChat]))));
                                    break;
                                }
                            default:
                                break;
                        }
                        return;
                    case 'F':
                        if (screenState == 27) {
                            handleCommand(MsnUtils.encode('\u0014', (byte) 0), 1);
                            return;
                        }
                        if (--groupIndex < 0) {
                            groupIndex = (byte) lastGroupIndex();
                        }
                        showScreen(15, (Object) null);
                        return;
                    case 'G':
                        if (screenState == 27) {
                            handleCommand(MsnUtils.encode('\u0014', (byte) 0), 1);
                            return;
                        }
                        if (++groupIndex > lastGroupIndex()) {
                            groupIndex = 0;
                        }
                        showScreen(15, (Object) null);
                        return;
                    case 'H':
                    case 'd':
                        {
                            if (screenState == 6) {
                                return;
                            }
                            if (screenState != 15 && screenState != 26) {
                                boolean canned;
                                String text;
                                if (canned = shouldSendCannedReply()) {
                                    text = LocalizedStrings.replies[28];
                                } else if (action == 'd') {
                                    text = "<ding>";
                                } else {
                                    text = buildMessage(activeForm.getText(), activeForm.getLines());
                                }
                                if (text != null && text.length() != 0) {
                                    GroupInfo group = account.getGroupChat(chats[currentChat]);
                                    Vector members = null;
                                    if (group != null) {
                                        members = group.getMembers();
                                    }
                                    int warning = 0;
                                    int deliverable = 1;
                                    if (group != null && members != null) {
                                        for (int index = 0; index < members.size(); index++) {
                                            Contact member;
                                            if ((member = (Contact) members.elementAt(index)).getStatus() == 2) {
                                                warning = 2;
                                            }
                                            if (!account.isKnown(member)) {
                                                deliverable = 1;
                                                warning = 1;
                                            } else if (!member.isOnline()) {
                                                deliverable = 0;
                                            }
                                        }
                                    } else {
                                        deliverable = chats[currentChat].isEnded() ? 0 : 1;
                                    }
                                    int failed = 0;
                                    if (!canned) {
                                        if (deliverable != 0) {
                                            failed = account.sendMessage(chats[currentChat], text);
                                        }
                                        if (action == 'd') {
                                            text = LocalizedStrings.errorMessages[101];
                                        } else {
                                            activeForm.clear();
                                            canvas.addCommand('^', (byte) 4);
                                        }
                                    }
                                    if (warning == 2 || deliverable == 0 || failed != 0) {
                                        String line = new StringBuffer(String.valueOf(text)).append("\r\n").toString();
                                        text = new StringBuffer(String.valueOf(line)).append(LocalizedStrings.errorMessages[40]).toString();
                                        activeForm.clear();
                                        drafts[currentChat] = "";
                                        draftParts[currentChat].removeAllElements();
                                    }
                                    String[] lines;
                                    if (action != 'd' && !canned) {
                                        String[] body;
                                        lines = new String[(body = MsnUtils.splitLines(text)).length + 1];
                                        String nickname = connection.getNickname();
                                        lines[0] = new StringBuffer(String.valueOf('\u0001'))
                                                .append(MsnUtils.ellipsize(nickname, MsnUtils.font, LocalizedStrings.errorMessages[24], lineWidth, true)).toString();
                                        for (int index = 0; index < body.length; index++) {
                                            lines[index + 1] = body[index];
                                        }
                                    } else {
                                        String[] body;
                                        lines = body = MsnUtils.splitLines(new StringBuffer(String.valueOf('\u0002')).append(text)
                                                .toString());
                                    }
                                    appendMessage(lines, currentChat, lineWidth, MsnUtils.font);
                                    activeForm.loadHistory(historyTexts[currentChat], historyLines[currentChat], AppSettings.showTimestamps == 1);
                                    activeForm.clear();
                                    drafts[currentChat] = "";
                                    draftParts[currentChat].removeAllElements();
                                    return;
                                }
                                return;
                            }
                            int next = MsnUtils.encode('f', (byte) 1);
                            argument = 0;
                            command = next;
                            continue;
                        }
                    case 'I':
                        showEditor((Object) null);
                        return;
                    case 'J':
                        if (returnToAccounts) {
                            previousState = 31;
                            screenState = 31;
                            returnToAccounts = false;
                        }
                        settings.storeSelection((byte) 1, (byte) this.accountView.focusedIndex());
                        switch (screenState) {
                            case 6:
                                if (currentList != null) {
                                    nextInfoPage = currentList.getSelectedIndex();
                                    showScreen(6, (Object) null);
                                    break;
                                }
                                break actions;
                            case 8:
                                return;
                            case 15:
                                {
                                    int selected;
                                    Vector sessions;
                                    if ((selected = currentList.getSelectedIndex()) >= 0
                                            && (!(sessions = sessionsForContact(contacts[selected].getAddress())).isEmpty() || account.getListMode() != 2)
                                            && account.getListMode() != 3) {
                                        handleCommand(MsnUtils.encode('\u0006', (byte) 0), 0);
                                        return;
                                    }
                                    break actions;
                                }
                            case 19:
                            case 21:
                                handleCommand(MsnUtils.encode('\u0017', (byte) 1), 0);
                                return;
                            case 26:
                                {
                                    int selected;
                                    if ((selected = currentList.getSelectedIndex()) >= 0) {
                                        int position = 0;
                                        int slot = 0;
                                        while (true) {
                                            if (slot < chats.length) {
                                                if (chats[slot] == null) {
                                                    slot++;
                                                    continue;
                                                }
                                                if (position != selected) {
                                                    position++;
                                                    slot++;
                                                    continue;
                                                }
                                            }
                                            Vector sessions;
                                            if ((sessions = sessionsForContact(contacts[position].getAddress())).isEmpty() && account.getListMode() == 2
                                                    || account.getListMode() == 3) {
                                                break;
                                            }
                                            handleCommand(MsnUtils.encode('\u0006', (byte) 0), 0);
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
                                    int fieldIndex = 4 * this.accountView.focusedIndex();
                                    String login = (String) accountFields.elementAt(fieldIndex);
                                    String pass = (String) accountFields.elementAt(fieldIndex + 1);
                                    if (isBlank(login)) {
                                        return;
                                    }
                                    accountEdited = true;
                                    pickedAccount = this.accountView.getSelectedIndex();
                                    this.editedRow = argument;
                                    if (isValidLogin(login) && isValidPassword(pass)) {
                                        int profile = accountTarget == 1 ? 0 : 1;
                                        AppSettings.profiles[profile].loginName = login;
                                        AppSettings.profiles[profile].password = pass;
                                        String saveFlag = (String) accountFields.elementAt(fieldIndex + 2);
                                        AppSettings.profiles[profile].savePassword = saveFlag.compareTo("0") == 0 ? 0 : 1;
                                        String extraFlag = (String) accountFields.elementAt(fieldIndex + 3);
                                        AppSettings.profiles[profile].loginFlag = extraFlag.compareTo("0") == 0 ? 0 : 1;
                                        AppSettings.profiles[profile].accountEnabled = true;
                                        if (screenState == 35) {
                                            settings.signIn(loginSlot);
                                            return;
                                        }
                                        showScreen(31, (Object) null);
                                        return;
                                    }
                                    if (isValidLogin(login)) {
                                        showEditor((Object) null);
                                        return;
                                    }
                                    break actions;
                                }
                            default:
                                break;
                        }
                        return;
                    case 'N':
                        showEditor((Object) null);
                        return;
                    case '^':
                        showScreen(15, (Object) null);
                        return;
                    case 'f':
                    case 'i':
                        accountTarget = 1;
                        showScreen(32, (Object) null);
                        return;
                    case 'j':
                        if (screenState == 56) {
                            canvas.keyPressed(42);
                            return;
                        }
                        accountEdited = false;
                        this.editedRow = this.accountView.getSelectedIndex();
                        showEditor((Object) null);
                        return;
                    case 'k':
                        {
                            this.editedRow = this.accountView.getSelectedIndex();
                            String login;
                            if (!isBlank(login = this.accountRows[this.editedRow][0])) {
                                showScreen(33, (Object) null);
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
                                canvas.addCommand('\u000f', (byte) 4);
                                return;
                            }
                            canvas.addCommand('^', (byte) 4);
                            return;
                        }
                        break;
                    case '~':
                        historyPage = 0;
                        showScreen(34, (Object) LocalizedStrings.errorMessages[202]);
                        return;
                    case '\u009a':
                        {
                            int choice = this.accountView.menuChoice();
                            int next = 0;
                            switch (choice) {
                                case 1:
                                    next = 105;
                                    break;
                                default:
                                    break;
                            }
                            handleCommand(MsnUtils.encode((char) next, (byte) 1), 0);
                            return;
                        }
                    case '\u00f8':
                        MsnClient.setMobileEnabled(true);
                        account.enableMobile(true);
                    case '\u009f':
                    case '\u00f6':
                    case '\u0403':
                        onPopupAccept();
                        return;
                    case '\u00a0':
                    case '\u00f9':
                    case '\u0404':
                        onPopupReject();
                        return;
                    case '\u00ad':
                    case '\u00ee':
                        {
                            connection.setConnected(false);
                            signedOut = true;
                            settings.shutdown();
                            MsnUtils.config[7] = "Y";
                            storeSettings();
                            if (AppSettings.profiles[0].connection.isOnline()) {
                                requestScreen((byte) 26, (Object) null);
                                return;
                            }
                            PopupManager.requestDownload(appName, MsnUtils.getMidlet());
                            return;
                        }
                    case '\u00b8':
                        showEditor(new Integer(5));
                        return;
                    case '\u00b9':
                        {
                            startWait(36, 208, 300, (byte) 2);
                            account.requestRefresh();
                            return;
                        }
                    case '\u00c4':
                        {
                            pendingSignIn = false;
                            allowReconnect = true;
                            int row = this.accountView.highlightedIndex();
                            fromHighlight = true;
                            if (row < 0) {
                                row = 0;
                            }
                            int needsEdit = 0;
                            if (this.accountRows[row][0].length() == 0) {
                                needsEdit = 1;
                            }
                            if (MsnUtils.loginType == 0 && (this.accountRows[row][1] == null || this.accountRows[row][1].length() == 0) && !passwordEntered) {
                                needsEdit = 1;
                            }
                            if (needsEdit != 0) {
                                handleCommand(MsnUtils.encode('\u00d7', (byte) 0), this.accountView.highlightedIndex());
                                return;
                            }
                            if (warnAutoLogin && AppSettings.autoSignInProfile == row + 1) {
                                Form form;
                                (form = new Form(LocalizedStrings.errorMessages[43])).append(LocalizedStrings.notices[57]);
                                if (!skipAutoLoginWarning) {
                                    form.addCommand(canvas.okCommand);
                                    form.setCommandListener(this);
                                    MsnUtils.getDisplay().setCurrent(form);
                                    return;
                                }
                                skipAutoLoginWarning = false;
                                commandAction(canvas.okCommand, canvas);
                                return;
                            }
                            if (canceled) {
                                handleCanceledLogin();
                                return;
                            }
                            // Join the dotted version parts into one number
                            String version = MsnUtils.getVersion();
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
                            if ((parseInt = Integer.parseInt(digits)) != AppSettings.version) {
                                AppSettings.version = parseInt;
                                onVersionChanged();
                                return;
                            }
                            currentAccount = row;
                            AppSettings.profiles[0].loginName = this.accountRows[currentAccount][0];
                            AppSettings.profiles[0].password = this.accountRows[currentAccount][1];
                            AppSettings.profiles[0].savePassword = Integer.parseInt(this.accountRows[currentAccount][2]);
                            AppSettings.profiles[0].loginFlag = Integer.parseInt(this.accountRows[currentAccount][3]);
                            AppSettings.profiles[0].accountEnabled = true;
                            settings.storeSelection((byte) 1, (byte) currentAccount);
                            settings.saveProfile((byte) 1, -1, (byte) AppSettings.profiles[0].savePassword, AppSettings.profiles[0].loginName,
                                    AppSettings.profiles[0].password, (byte) AppSettings.profiles[0].loginFlag, loginStatus);
                            initLogin();
                            for (int slot = 0; slot < chats.length; slot++) {
                                chats[slot] = null;
                                slotUsed[slot] = 0;
                                unreadCounts[slot] = 0;
                            }
                            showScreen(14, (Object) null);
                            canvas.clearCommands();
                            canvas.addCommand('\u0016', (byte) 4);
                            connection.setListener(this);
                            connection.login(AppSettings.profiles[0].loginName, AppSettings.profiles[0].password);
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
                            this.editedRow = argument;
                        } else if (fromHighlight) {
                            this.editedRow = this.accountView.highlightedIndex();
                        } else {
                            this.editedRow = this.accountView.getSelectedIndex();
                        }
                        showScreen(!isBlank(this.accountRows[this.editedRow][0]) ? 1 : 0, "");
                        return;
                    case '\u00c6':
                        showMainMenu();
                        return;
                    case '\u00ca':
                        {
                            int next;
                            switch (screenState) {
                                case 15:
                                    next = MsnUtils.encode('~', (byte) 0);
                                    break;
                                case 26:
                                    next = MsnUtils.encode('\u0014', (byte) 0);
                                    break;
                                default:
                                    return;
                            }
                            handleCommand(next, 0);
                            return;
                        }
                    case '\u00cd':
                    case '\u00d4':
                        popups.close();
                        handleCommand(MsnUtils.encode('\u0005', (byte) 1), 0);
                        if (popups.isEmpty()) {
                            MsnUtils.getDisplay().setCurrent(canvas);
                        }
                        showScreen(previousState, (Object) null);
                        return;
                    case '\u00d2':
                        showEditor(new Integer(6));
                        return;
                    case '\u00d3':
                        currentChat = currentList.getSelectedIndex();
                        if (currentChat > -1) {
                            showScreen(49, (Object) null);
                            return;
                        }
                        break;
                    case '\u00d8':
                        if (screenState == 20) {
                            ChatSession chat;
                            (chat = chats[currentChat]).setAlert(false);
                            return;
                        }
                        break;
                    case '\u00e4':
                        quitting = true;
                        MsnMIDlet.quitApp();
                        return;
                    case '\u00e8':
                        popups.close();
                        handleCommand(MsnUtils.encode('\u0005', (byte) 1), 0);
                        if (popups.isEmpty()) {
                            MsnUtils.getDisplay().setCurrent(canvas);
                        }
                        showScreen(previousState, (Object) null);
                        return;
                    case '\u00e9':
                        MsnUtils.loginType = 1;
                        break syncLogin;
                    case '\u00ec':
                        {
                            ChatCanvas.openPopups--;
                            canvas.setPopupVisible(false);
                            activeInput = null;
                            previousChat = currentChat;
                            currentChat = lastChat < 0 ? 0 : lastChat;
                            Chat chat;
                            if ((chat = chats[currentChat]) != null) {
                                chat.setAlert(false);
                                showScreen(20, (Object) formatTitle(new StringBuffer("[").append(account.displayName(chats[currentChat].contactId)).append("]")
                                        .toString()));
                                return;
                            }
                            break;
                        }
                    case '\u00ed':
                        ChatCanvas.openPopups--;
                        canvas.setPopupVisible(false);
                        showScreen(screenState, (Object) null);
                        canvas.popupShown = false;
                        return;
                    case '\u00f0':
                        {
                            int selected;
                            if ((selected = this.accountView.getSelectedIndex()) == -1) {
                                AppSettings.profiles[0].accountEnabled = this.accountView.isChecked((byte) 0) != 0;
                                if (AppSettings.profiles.length > 1) {
                                    AppSettings.profiles[1].accountEnabled = this.accountView.isChecked((byte) 1) != 0;
                                }
                                settings.saveProfiles();
                                return;
                            }
                            if (!isBlank(this.accountRows[selected][0])) {
                                this.accountView.setSelected((byte) selected);
                                handleCommand(196, 0);
                                return;
                            }
                            accountTarget = selected == 0 ? 1 : 0;
                            handleCommand(MsnUtils.encode('\u00c5', (byte) 0), this.accountView.getSelectedIndex());
                            return;
                        }
                    case '\u00f5':
                        MsnClient.setMobileEnabled(true);
                        account.enableMobile(true);
                        return;
                    case '\u00fa':
                        showScreen(56, (Object) null);
                        return;
                    case '\u0400':
                        popups.closeAll();
                        MsnUtils.getDisplay().setCurrent(canvas);
                        showScreen(screenState == 14 ? 31 : screenState, (Object) null);
                        return;
                    case '\u0401':
                    case '\u0402':
                        {
                            int popupId = popups.currentId();
                            String input = (String) popups.getData(popupId);
                            popups.close();
                            if (action == '\u0401') {
                                if (groupIndex == lastGroupIndex()) {
                                    groupIndex = 0;
                                }
                                if (groupIndex >= connection.groupCount()) {
                                    groupIndex = 0;
                                }
                                connection.selectGroup(groupIndex);
                                waitReason = 1;
                                startWait(26, 190, 600, (byte) 2);
                                connection.sendRequest(input);
                                return;
                            }
                            waitReason = 2;
                            startWait(33, 190, 600, (byte) 2);
                            account.addContact(input);
                            showScreen(screenState, (Object) null);
                            return;
                        }
                    case '\u0405':
                        {
                            if (LocalizedStrings.helpTexts == null) {
                                LocalizedStrings.loadHelp(LocalizedStrings.currentLanguage());
                            }
                            popups.close();
                            int popupId = popups.show((byte) 1, 896, LocalizedStrings.helpTexts[0][13], LocalizedStrings.helpTexts[1][13], -1,
                                    MsnUtils.encode('\u0404', (byte) 4), null);
                            popups.display(popupId);
                            showScreen(screenState, (Object) null);
                            return;
                        }
                    case '\u0406':
                        onPopupAccept();
                        return;
                    case '\u0407':
                        selectedAccount = this.accountView.getSelectedIndex();
                        accountChanged = true;
                    case '\u040a':
                        onPopupReject();
                        break;
                    case '\u0408':
                        onPopupAccept();
                        return;
                    case '\u0409':
                        onPopupAccept();
                        return;
                    default:
                        break;
                }
                return;
            }
            MsnUtils.pendingLoginType = MsnUtils.loginType;
            break;
        }
        fromHighlight = false;
        clearChats();
        if (action == '\u0001' || action == '\u00e9' || action == '\f') {
            prepareSignIn();
        }
        runCommand(action, MsnUtils.commandArgs(command));
    }
}
