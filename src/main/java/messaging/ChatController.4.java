package messaging;

import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.ItemStateListener;
import messaging.text.Device;
import messaging.text.MsnClient;
import messaging.text.QueuedSubscriber;

///=============================================================================
/// Screen controller for the contact list, conversation, settings, help
/// and account screens.
///=============================================================================
public final class ChatController implements CommandListener, ItemStateListener {
    private ScreenHost screenHost;
    private int presetCount = 10; // Number of built-in preset messages
    private Component[] entries;
    private String displayName;
    private ActionMenu actionPanel;
    private Displayable currentScreen = null;
    private boolean loginPrompted = false;
    private boolean selectionCaptured = false;
    public static int activeIndex = -1;
    private int accountIndex = -1;
    private String[][] cannedGrid; // Account rows, name in column 0
    private boolean dirty = false;
    private boolean visible = false;
    private boolean ready = false;
    private boolean updating = false;
    private boolean expectingResponse;
    private ContactStore connection;
    private int retryCount = 0;
    public static String appName = null;
    private int lastCommand;
    private ChatSession[] openChats;
    private int[] entryIds;
    private AccountGrid accountGrid;
    private int gridMode;
    private int selectedAccount;
    private boolean promptVisible;
    private int virtualHeight = 0;
    private int[] statusOrder = {1, 4, 6, 7, 8, 9, 2};
    private int screenState;
    private int previousState;
    public ChatCanvas canvas;
    private int listTop;
    private SelectionTracker activeList;
    private SelectionTracker savedList;
    private EditSession activeForm;
    private EditSession activeInput;
    private byte groupIndex;
    private Device[] entries2 = null;
    private int selectedDevice;
    private int listOffset;
    private String alertTitle;
    private String alertText;
    private String errorHeader;
    private GroupList groups;
    protected MsnClient account;
    private int pageIndex;
    private int itemCount = 10; // Number of conversation slots
    private int inputState = -1;
    private int activeSlot = -1;
    private Vector[] pendingLists;
    private Vector[] itemQueues;
    private String[] labels;
    private Vector[] histories;
    private int[] lastSlots;
    private Vector accountData;
    private QueuedSubscriber[] contactArray;
    private byte[] slotUsed;
    private int[] counts;
    private Vector fieldValues;
    private String draft;
    protected String emptyText = "";
    protected String statusText = "";
    private int savedSelection;
    private int savedScroll;
    private int cursorRow = 0;
    private int contactSelection = 0;
    private int selectedRow = -1;
    private int chatSelection = 0;

    /// Rebuild the canvas for the given screen id.
    private synchronized void updateScreen(int nextState, Object data) {
        if (nextState != 20 && canvas.hasOverlay()) {
            canvas.setOverlayVisible(false);
        }
        if (this.actionPanel.isActive()) {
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
        if (canvas == null) {
            return;
        }

        boolean stateRestored = changeState(nextState);

        Font defaultFont = MsnUtils.defaultFont;
        ChatCanvas.resetShared();
        this.canvas.reset();
        this.canvas.clearCommands();
        this.canvas.softkeysVisible = this.account.isReady();
        this.listTop = this.canvas.menuTop;

        if (previousState == 20 && contactArray[activeSlot] != null) {
            labels[activeSlot] = activeForm.getText();
            histories[activeSlot] = activeForm.getChoices();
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
                    activeList.setSelectedIndex(cursorRow);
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
                listTop += activeForm.getContentHeight();
                break;
            }
            case 7:
                try {
                    LocalizedStrings.reload();
                    ContactStore.save();
                    String title = LocalizedStrings.uiLabels[4];
                    canvas.addText(0, title);
                    canvas.addAction('\u0005', (byte) 4);
                    listTop = canvas.addText(0, title);
                    canvas.invalidate();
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
                if (!account.isLoggedIn() && !MsnClient.isConnecting() || previousState == 31) {
                    size += 2;
                }
                size += 2;
                if (!account.isLoggedIn() && !MsnClient.isConnecting() || previousState == 31) {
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
                values[0] = ContactStore.alertOption;
                option++;
                row++;
                options[2] = LocalizedStrings.uiLabels[109];
                row++;
                options[3] = LocalizedStrings.uiLabels[110];
                choiceCounts[1] = 2;
                values[1] = ContactStore.sortOption;
                option++;
                if (!account.isLoggedIn() && !MsnClient.isConnecting() || previousState == 31) {
                    row++;
                    options[4] = LocalizedStrings.uiLabels[224];
                    row++;
                    options[5] = LocalizedStrings.uiLabels[225];
                    choiceCounts[2] = 7;
                    values[2] = ContactStore.accountOption;
                    option++;
                }
                options[row++] = LocalizedStrings.uiLabels[56];
                options[row++] = LocalizedStrings.uiLabels[57];
                choiceCounts[option] = 3;
                values[option] = ContactStore.viewMode;
                option++;
                options[row++] = LocalizedStrings.uiLabels[242];
                options[row++] = LocalizedStrings.uiLabels[55];
                choiceCounts[option] = 2;
                values[option] = ContactStore.compactMode;
                option++;
                if (!account.isLoggedIn() && !MsnClient.isConnecting() || previousState == 31) {
                    options[row++] = LocalizedStrings.uiLabels[247];
                    options[row] = LocalizedStrings.uiLabels[55];
                    choiceCounts[option] = 2;
                    values[option] = ContactStore.chatOption;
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
                entries2 = null;
                selectedDevice = 0;
                listOffset = 0;
                activeSlot = -1;
                pendingLists = new Vector[itemCount];
                itemQueues = new Vector[itemCount];
                labels = new String[itemCount];
                histories = new Vector[itemCount];
                for (int i = 0; i < itemCount; i++) {
                    labels[i] = new String();
                    histories[i] = new Vector(1);
                }
                contactArray = new QueuedSubscriber[itemCount];
                slotUsed = new byte[itemCount];
                counts = new int[itemCount];
                fieldValues = null;
                draft = null;
                canvas.addAction('\u000b', (byte) 1);
                canvas.addAction('\u0003', (byte) 1);
                canvas.addAction('\u0004', (byte) 1);
                canvas.addAction('\u0001', (byte) 1);
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[43]);
                if (emptyText.length() == 0) {
                    canvas.addStatus(LocalizedStrings.uiLabels[44], 2);
                } else {
                    updating = true;
                    expectingResponse = false;
                    canvas.addStatus(LocalizedStrings.xmsnLabels[20], 2);
                    canvas.setHeader(cannedGrid[accountIndex][0]);
                }
                new StringBuffer("Pre: ").append(previousState).append(", Cur: ").append(screenState).toString();
                if (screenState == 14) {
                    canvas.clearCommands();
                    canvas.addAction('\u0016', (byte) 4);
                }
                if (previousState != 14 && previousState != 47) {
                    canvas.setProgress(0);
                    break;
                }
                account.resumeSession();
                canvas.clearCommands();
                canvas.addAction('\u0016', (byte) 4);
                break;
            }
            case 15: {
                String[] names = null;
                int[] icons = null;
                int limit = getLimit();
                if (limit == groupIndex) {
                    screenState = previousState;
                    updateScreen(26, (Object) null);
                    return;
                }
                String title = "";
                int count = 0;
                switch (ContactStore.viewMode) {
                    case 0:
                    case 1: {
                        if (ContactStore.viewMode == 1) {
                            title = groups.getName(groupIndex);
                            entries2 = account.getContacts(groupIndex, 1);
                            break;
                        }
                        if (groupIndex == limit - 1) {
                            entries2 = account.getContacts(-1, -1);
                            title = LocalizedStrings.uiLabels[59];
                            break;
                        }
                        int filter = ContactStore.viewMode == 1 ? 1 : 0;
                        entries2 = account.getContacts(groupIndex, filter);
                        title = account.getGroupName((int) groupIndex);
                        break;
                    }
                    case 2:
                        title = groupIndex == 0 ? LocalizedStrings.uiLabels[58] : LocalizedStrings.uiLabels[59];
                        if (groupIndex == 2) {
                            title = LocalizedStrings.uiLabels[18];
                        }
                        entries2 = account.getContacts(-1, groupIndex == 0 ? 0 : -1);
                        break;
                    default:
                        break;
                }
                if (entries2 != null) {
                    int length = entries2.length;
                    names = new String[length];
                    icons = new int[length];
                    count = length;
                    for (int i = 0; i < length; i++) {
                        Device device = entries2[i];
                        names[i] = device.getLabel();
                        icons[i] = mapStateCode(device.getStatus(), device.isAvailable());
                        if (!device.isAvailable()) {
                            icons[i] |= 0x20000;
                        } else if (isChatting(device.getAddress())) {
                            icons[i] = 11;
                            icons[i] |= 0x10000;
                        }
                    }
                }
                listTop = canvas.addText(1, title);
                int fullHeight = canvas.extendedHeight && virtualHeight > canvas.getHeight() ? virtualHeight : canvas.getHeight();
                int listHeight = fullHeight - (canvas.menuTop + ChatCanvas.footerHeight);
                activeList = new SelectionTracker(canvas.getWidth(), listHeight, canvas.getOrigin(), canvas.getOrigin(), defaultFont, names, icons, false, this, true);
                if (MsnUtils.clientMode == 1) {
                    cannedGrid[accountGrid.getSelectedRow()][2] = MsnUtils.clientModeValue;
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
                    if (canSend()) {
                        canvas.addAction('\u0006', (byte) 2);
                        canvas.addAction('\u00c9', (byte) 1);
                    } else {
                        canvas.addActionById(6, (byte) 2);
                        canvas.addActionById(201, (byte) 1);
                    }
                }
                if (count > 0) {
                    canvas.addAction('\u00ca', (byte) 1);
                }
                canvas.addAction(entries2 != null ? '\u0007' : '\b', (byte) 1);
                canvas.addAction('\u00b8', (byte) 1);
                canvas.addAction(entries2 != null ? '\b' : '\u0007', (byte) 1);
                if (count > 0) {
                    canvas.addAction('\t', (byte) 1);
                }
                if (count > 0) {
                    int selected = activeList.getSelectedIndex();
                    if (selected >= entries2.length) {
                        selected = 0;
                    }
                    canvas.addAction(entries2[selected].isAvailable() ? '\u00b6' : '\u00bb', (byte) 1);
                }
                canvas.addAction('\u00b9', (byte) 1);
                if (account.getState() == 0 && MsnClient.canInvite()) {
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
                startChat((Object) entries2[selectedDevice].getAddress());
                break;
            case 19: {
                canvas.addAction('\u000e', (byte) 1);
                canvas.addAction('\u0016', (byte) 4);
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[7]);
                int[] icons = new int[10];
                for (int i = 0; i < entryIds.length; i++) {
                    icons[i + 3] = mapStatusCode(entryIds[i]);
                }
                String[] names = loadLabels();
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
                if (this.activeInput != null && -1 == inputState && canvas.hasOverlay()) {
                    canvas.clearCommands();
                    canvas.addAction('\u0017', (byte) 1);
                    canvas.addAction('\u007f', (byte) 2);
                    canvas.addAction('\u0005', (byte) 4);
                    listTop = canvas.addText(0, LocalizedStrings.uiLabels[16]);
                    activeForm = this.activeInput;
                    this.activeInput = null;
                    activeForm.setBackground(MsnUtils.dialogImage);
                    String lastMessage = labels[activeSlot] == null ? "" : labels[activeSlot];
                    int length = lastMessage == null ? 0 : lastMessage.length();
                    activeForm.setContent(lastMessage, histories[activeSlot], length);
                    activeForm.setActive(false);
                    canvas.addWidget(activeForm, 0, listTop, 4);
                    break;
                }
                this.activeInput = null;
                inputState = -1;
                if (canvas.hasOverlay()) {
                    canvas.setOverlayVisible(false);
                }
                buildMainMenu(draft != null && draft.length() != 0 ? 1 : 0);
                if (data == null) {
                    if (20 == screenState) {
                        data = decodeSymbols(joinNames(account.getEndpoints(contactArray[activeSlot])));
                    } else {
                        data = "Malformed ChatRoom (4000)";
                    }
                }
                listTop = canvas.addText(0, (String) data);
                activeForm = new EditSession(canvas.getWidth(), canvas.getHeight() - (canvas.getBottomBarHeight() + listTop), canvas.getOrigin(), defaultFont, true, this, true, false);
                if (ContactStore.compactMode != 1) {
                    activeForm.setUnreadCount(counts[activeSlot]);
                }
                activeForm.setInputEnabled(!contactArray[activeSlot].isPaused());
                activeForm.setBackground(MsnUtils.dialogImage);
                if (activeSlot > -1) {
                    activeForm.setItems(itemQueues[activeSlot], pendingLists[activeSlot], ContactStore.compactMode == 1);
                    decodeTokens("");
                    String lastMessage = labels[activeSlot];
                    int length = lastMessage == null ? 0 : lastMessage.length();
                    activeForm.setContent(lastMessage, histories[activeSlot], length);
                    buildMainMenu(lastMessage != null && lastMessage.length() != 0 ? 1 : 0);
                    lastSlots[activeSlot] = -1;
                }
                activeForm.setActive(false);
                canvas.addWidget(activeForm, 0, listTop, 4);
                break;
            }
            case 21: {
                canvas.addAction('\u0005', (byte) 4);
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[17]);
                Vector candidates = null;
                Device[] members = account.getEndpoints(contactArray[activeSlot]);
                entries2 = account.getContacts(-1, 0);
                if (entries2 != null) {
                    candidates = new Vector(entries2.length);
                    int length = entries2.length;
                    for (int i = 0; i < length; i++) {
                        candidates.addElement(entries2[i]);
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
                    entries2 = new Device[size];
                    candidates.copyInto(entries2);
                    names = new String[size];
                    icons = new int[size];
                    for (int i = 0; i < size; i++) {
                        Device device = entries2[i];
                        names[i] = decodeSymbols(device.getLabel());
                        icons[i] = mapStatusCode(device.getStatus());
                        if (!device.isAvailable()) {
                            icons[i] |= 0x20000;
                        } else if (isChatting(device.getAddress())) {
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
                canvas.addLabel(alertTitle, alertText);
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
                switch (ContactStore.viewMode) {
                    case 0:
                        groupIndex = (byte) (groups.getCount() + 1);
                        break;
                    case 1:
                        groupIndex = (byte) groups.getCount();
                        break;
                    case 2:
                        groupIndex = (byte) getLimit();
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
                this.openChats = new ChatSession[openCount];
                int row = 0;
                for (int i = 0; i < contactArray.length; i++) {
                    if (slotUsed[i] == 1) {
                        this.openChats[row] = contactArray[i];
                        Device[] members = account.getEndpoints(contactArray[i]);
                        int memberCount = members != null ? members.length : 0;
                        names[row] = joinNames(members);
                        icons[row] = memberCount > 1 ? 9 : 10;
                        if (contactArray[i].isActive()) {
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
                if (account.getState() == 0 && MsnClient.canInvite()) {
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
                    members[0] = entries2[selectedDevice];
                } else {
                    members = account.getEndpoints(contactArray[activeSlot]);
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
                    String itemText = item.getLabel();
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
                    updateScreen(22, (Object) null);
                }
                canvas.addAction('\u0005', (byte) 4);
                break;
            }
            case 31:
                loadAccounts();
                if (ContactStore.autoLogin > 0 && !loginPrompted) {
                    boolean allBlank = true;
                    for (int i = 0; i < ContactStore.columnCount - 1; i++) {
                        if (!isBlank(cannedGrid[i][0])) {
                            allBlank = false;
                            break;
                        }
                    }
                    if (allBlank) {
                        break;
                    }
                    loginPrompted = true;
                    handleAction(196, 0);
                }
                loginPrompted = true;
                break;
            case 35:
                canvas.softkeysVisible = false;
                gridMode = 1;
                // falls through
            case 32: {
                canvas.softkeysVisible = false;
                int listType;
                int titleIndex;
                int gridFlags;
                if (gridMode == 0) {
                    listType = 2;
                    titleIndex = 102;
                    gridFlags = 15;
                } else {
                    listType = 1;
                    titleIndex = 105;
                    gridFlags = 0;
                }
                accountData = connection.listEntries((byte) listType, -1);
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[titleIndex]);
                if (accountGrid == null) {
                    accountGrid = new AccountGrid(canvas.getWidth(), canvas.getBodyHeight(), canvas, (byte) 3, this, false, gridFlags, true);
                }
                for (int i = 0; i < ContactStore.columnCount - 1; i++) {
                    String name = (String) accountData.elementAt(i * ContactStore.columnCount);
                    if (isBlank(name)) {
                        name = LocalizedStrings.uiLabels[130];
                    }
                    accountGrid.setCell((byte) i, (byte) 0, (byte) 1, name);
                }
                canvas.addWidget(accountGrid, 0, listTop, 4);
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
                String name = cannedGrid[selectedAccount][0];
                if (!isBlank(name)) {
                    canvas.addText(0, LocalizedStrings.uiLabels[107]);
                    canvas.addLabel(LocalizedStrings.uiLabels[48], name);
                    canvas.addAction('1', (byte) 1);
                    canvas.addAction('\u0016', (byte) 4);
                }
                break;
            }
            case 36:
            case 50: {
                canvas.addText(0, LocalizedStrings.uiLabels[180]);
                String message;
                if (MsnUtils.clientMode == 1) {
                    message = LocalizedStrings.uiLabels[239];
                } else if (account.isConnected()) {
                    message = LocalizedStrings.errorMessages[56];
                } else {
                    message = LocalizedStrings.uiLabels[181];
                }
                canvas.addLabel("", message);
                canvas.addAction('\u007f', (byte) 1);
                canvas.addAction('\u0005', (byte) 4);
                break;
            }
            case 47: {
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[53]);
                if (MsnUtils.properties[10] != null && MsnUtils.properties[10].equals("0")) {
                    canvas.addAction('\u0016', (byte) 4);
                }
                canvas.addAction('\u00ad', (byte) 1);
                String[] lines = new String[3];
                lines[0] = LocalizedStrings.uiLabels[172];
                lines[1] = new StringBuffer(String.valueOf(MsnUtils.getMidlet().getAppProperty("MIDlet-Name"))).append(" ")
                        .append(MsnUtils.formatVersion(appName)).toString();
                if (account.statusNote != null && !account.statusNote.equals("null") && account.statusNote.length() != 0) {
                    lines[2] = account.statusNote;
                } else {
                    lines[2] = LocalizedStrings.uiLabels[227];
                }
                activeForm = new EditSession(canvas.getWidth(), canvas.getHeight() - canvas.getBottomBarHeight() - listTop, canvas.getOrigin(), defaultFont, false, this, true, false);
                activeForm.setActive(false);
                activeForm.setText(new StringBuffer(String.valueOf(lines[0])).append("\n").append(lines[1]).append("\n").append(lines[2])
                        .toString());
                activeForm.scrollToTop();
                canvas.addWidget(activeForm, 0, listTop, 4);
                listTop += activeForm.getContentHeight();
                break;
            }
            case 49:
                if (savedList != null) {
                    activeList = savedList;
                    savedList = null;
                }
                listTop = canvas.addText(0, LocalizedStrings.uiLabels[182]);
                handleItemSelect(activeList.getSelectedIndex(), activeList);
                if (activeSlot > -1) {
                    Device[] members = account.getEndpoints(contactArray[activeSlot]);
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
                        entries2 = new Device[size];
                        showInUI.copyInto(entries2);
                    } else {
                        entries2 = null;
                    }
                    String[] titles = new String[size];
                    int[] styleIndices = new int[size];
                    for (int i = 0; i < size; i++) {
                        titles[i] = decodeSymbols(entries2[i].getLabel());
                    }
                    savedList = activeList;
                    activeList = new SelectionTracker(canvas.getWidth(), canvas.getHeight() - listTop - ChatCanvas.footerHeight, canvas.getOrigin(), canvas.getOrigin(), defaultFont, titles, styleIndices,
                            false, this, true);
                    for (int i = 0; i < size; i++) {
                        activeList.setItemDisabled(i, !entries2[i].isAvailable());
                    }
                    activeList.setFocused(false);
                    canvas.clearCommands();
                    canvas.addAction('\u0005', (byte) 4);
                    if (size > 0) {
                        boolean isUserInList = account.isInContactList(entries2[0]);
                        boolean blocked = MsnClient.isBlocked(entries2[0]);
                        if (isUserInList) {
                            canvas.addAction(blocked ? '\u00d6' : '\u00d5', (byte) 1);
                        }
                    }
                    canvas.addWidget(activeList, 0, listTop, 4);
                }
                break;
            case 51:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(LocalizedStrings.errorMessages[79])).append(MsnUtils.errorText(Integer.parseInt((String) data))).toString();
                updateScreen(22, (Object) null);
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
                activeForm.setText(new StringBuffer(String.valueOf(MsnUtils.properties[7])).append(MsnUtils.errorText(Integer.parseInt((String) data)))
                        .toString());
                activeForm.scrollToTop();
                canvas.addWidget(activeForm, 0, listTop, 4);
                break;
            }
            case 56: {
                String[] presets = loadPresets();
                if (presets != null && presets.length > 0) {
                    for (int i = 0; i < presets.length; i++) {
                        if (presets[i].equals("%#")) {
                            presets[i] = LocalizedStrings.presetMessages[i];
                        }
                    }
                } else {
                    presets = new String[presetCount];
                    for (int i = 0; i < presetCount; i++) {
                        presets[i] = LocalizedStrings.presetMessages[i];
                    }
                }
                buildList(presets);
                break;
            }
            case 2015:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(MsnUtils.properties[7])).append(MsnUtils.errorText(Integer.parseInt((String) data))).toString();
                updateScreen(22, (Object) null);
                break;
            case 3005:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(LocalizedStrings.errorMessages[60])).append(" v.").append(MsnUtils.getAppVersion())
                        .append(MsnUtils.getMidlet().getAppProperty("PID")).append(".").append(data).toString();
                updateScreen(22, (Object) null);
                break;
            case 3006:
            case 8004:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(LocalizedStrings.errorMessages[88])).append(MsnUtils.errorText(Integer.parseInt((String) data))).toString();
                updateScreen(22, (Object) null);
                break;
            case 8005:
                alertTitle = LocalizedStrings.errorMessages[53];
                alertText = new StringBuffer(String.valueOf(LocalizedStrings.errorMessages[89])).append(MsnUtils.errorText(Integer.parseInt((String) data))).toString();
                updateScreen(22, (Object) null);
                break;
            default:
                break;
        }

        if (canvas.isFullRedraw()) {
            canvas.clipMaskA = 32768;
            canvas.clipMaskB = 32768;
            if (canvas.rowFlags != null) {
                for (int i = 0; i < 30; i++) {
                    canvas.rowFlags[i] = 32768;
                }
            }
            canvas.clearCommands();
            canvas.addAction('\u00ec', (byte) 1);
            canvas.addAction('\u00ed', (byte) 4);
        }
    }

}
