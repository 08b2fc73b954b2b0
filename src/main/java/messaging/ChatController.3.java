package messaging;

import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.ItemStateListener;
import messaging.text.Device;
import messaging.text.MsnClient;
import messaging.text.QueuedSubscriber;

public final class ChatController implements CommandListener, ItemStateListener {
    private Profile profile;

    private int defaultLimit = 10;

    private Panel[] panels;

    private boolean saveRequested = false;

    private String pendingText;

    private boolean logEnabled = false;

    private ActionMenu actionPanel;

    private Displayable currentScreen = null;

    private boolean dirty = false;

    public static int lastSelected = -1;

    private boolean visible = true;

    private int selectedIndex = -1;

    private String[][] menuLabels;

    private boolean started = false;

    private boolean exiting = false;

    private boolean confirmed = false;

    private boolean eventHandled = false;

    private ContactStore connection;

    private int counter = 0;

    public static String appName = null;

    private int encoding;

    private Subscriber[] entries;

    private int[] slotOrder;

    private int actionMode = 0;

    private int[] menuOrder = {1, 4, 6, 7, 8, 9, 2};

    private int screenState;

    private int previousState;

    public ChatCanvas canvas;

    private ScrollableList activeList;

    private ScrollableList contactList;

    private EditSession activeForm;

    private EditSession activeInput;

    private byte modeFlag;

    private Device[] entries2 = null;

    private String alertTitle;

    private String alertText;

    private String errorHeader;

    protected MsnClient account;

    private int lineCount = 10;

    private int activeIndex = -1;

    private int activeRow = -1;

    private Vector[] pendingLists;

    private Vector[] itemQueues;

    private String[] labels;

    private Vector[] histories;

    private Vector queue;

    private QueuedSubscriber[] contactArray;

    private byte[] slotUsed;

    private int[] counts;

    private int cursorRow;

    private int cursorColumn;

    private int dropCount = 0;

    private int firstIndex = 0;

    private String currentText;

    private int hoverIndex = -1;

    public final void handleEvent(byte event, Object arg) {
        if (activeList != null) {
            cursorRow = activeList.getRow();
            cursorColumn = activeList.getColumn();
        }

        switch (event) {
            case 0:
                Integer chatArg = (Integer) arg;
                canvas.setIndex(chatArg.intValue());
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
                eventHandled = true;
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
                        visible = chatResult == 36
                                ? false
                                : visible;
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
                if (roster == hoverIndex) {
                    hoverIndex = -1;
                    return;
                }
                hoverIndex = roster;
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
                                .append(LocalizedStrings.uiLabels[logEnabled ? 200 : 199]).toString()
                        : LocalizedStrings.errorMessages[7];
                logEnabled = retUpd == 0
                        ? false
                        : logEnabled;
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
                if (!logEnabled) {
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
                        updateScreen(screenState, null);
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
                    contactArray[index] = (QueuedSubscriber) sub;
                }
                activeRow = index;
                String[] lines;
                String[] text = MsnUtils.splitLines(message);

                lines = new String[text.length + 1];
                // x03 for From:
                lines[0] = new StringBuffer(String.valueOf((char)0x03))
                        .append(MsnUtils.truncateTextWithSuffix(from, MsnUtils.defaultFont,
                                LocalizedStrings.uiLabels[24], encoding, true))
                        .toString();

                for (int i = 0; i < text.length; i++) {
                    lines[i + 1] = text[i];
                }

                if (!addLines(lines, index, encoding, MsnUtils.defaultFont)) {
                    account.sendMessage(contactArray[index],
                            LocalizedStrings.uiLabels[96]);
                    return;
                }

                if (index == activeIndex && screenState == 20) {
                    canvas.setDirty(false);
                    activeForm.load(itemQueues[index], pendingLists[index], ContactStore.mode == 1);
                    if (activeForm.hasChanges()) {
                        lastContact = false;
                    }
                    if (lastContact) {
                        sub.setVisible(true);
                    }
                }
                else {
                    if (lastContact) {
                        activeInput = activeForm;
                        sub.setVisible(true);
                        ChatCanvas.busyCount = 1;
                        if (screenState == 20) {
                            if (contactArray[activeIndex] != null)
                                if (activeForm != null) {
                                    labels[activeIndex] = activeForm.getText();
                                    histories[activeIndex] = activeForm
                                            .getHistory();
                                }
                        }
                        canvas.setDirty(true);
                        canvas.scrollX = 32768;
                        canvas.scrollY = 32768;
                        if (canvas.rowOffsets != null) {
                            for (int i = 0; i < 30; i++)
                                canvas.rowOffsets[i] = 32768;
                        }
                        canvas.reset();
                        canvas.addAction('\u00ec', (byte) 1);
                        canvas.addAction('\u00ed', (byte) 4);
                    }
                    if (screenState == 20) {
                        if ((!canvas.isSelectionActive()) && index == activeIndex) {
                            updateScreen(screenState,
                                    (Object) account
                                            .getContactName(contactArray[activeIndex].address));
                        }
                        else {
                            canvas.unreadFlag = account.hasUnread();
                        }
                    }
                    else {
                        if (screenState != 28 && !canvas.isInputActive()) {
                            updateScreen(screenState, null);
                        }
                        else {
                            canvas.unreadFlag = account.hasUnread();
                        }
                    }
                }
                if (screenState == 26) {
                    updateScreen(26, null);
                }
                try {
                    MsnUtils.vibrate2();
                    canvas.getLayout().setSelected(0);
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
                Vector emjParams = (Vector) arg;
                String chatMessage = (String) emjParams.elementAt(1);
                String showMsg = chatMessage;
                int contactIndex = -1;

                boolean contactFound = false;
                QueuedSubscriber subFound = (QueuedSubscriber) emjParams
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
                    contactArray[activeIndex].address = joinItems(account
                            .getEndpoints(contactArray[activeIndex]));
                    canvas.setLabel(formatTitle(joinBracketed(account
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
                    if (activeForm != null) {
                        activeForm.clear();
                    }
                    labels[activeIndex] = "";
                    histories[activeIndex].removeAllElements();
                }
                else if (event == 60) {
                    showMsg = "";
                    int len = emjParams.size();
                    for (int i = 1; i < len; i++) {
                        showMsg += (LocalizedStrings.errorMessages[58]
                                + (String) ((Vector) arg).elementAt(i)
                                + "\r\n");
                    }
                    if (activeForm != null) {
                        activeForm.clear();
                    }
                    labels[activeIndex] = "";
                    histories[activeIndex].removeAllElements();
                }
                else {
                    showMsg = "";
                }
                addLines(MsnUtils.splitLines(showMsg),
                        contactIndex, encoding, MsnUtils.defaultFont);
                if (contactIndex == activeIndex && screenState == 20) {
                    activeForm.load(itemQueues[contactIndex], pendingLists[contactIndex], ContactStore.mode == 1);
                }
                if (screenState == 26) {
                    updateScreen(26, null);
                }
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
                    actionPanel.returnScreen = canvas;
                    actionPanel.removeSelected();
                    int dialogId = actionPanel.addMenuItem((byte) 1, 884, LocalizedStrings.uiLabels[25], prompt,
                            MsnUtils.combineCodePoint('\u009f', (byte) 1),
                            MsnUtils.combineCodePoint('\u00a0', (byte) 4), null);
                    actionPanel.focus(dialogId);
                    lastSelected = dialogId;
                } else {
                    actionPanel.addMenuItem((byte) 5, 893, LocalizedStrings.xmsnLabels[12], notice,
                            MsnUtils.combineCodePoint('\u0403', (byte) 1), -1, null);
                }
                actionPanel.dismissTop();
                updateScreen(screenState, null);
                if (2007 == code) {
                    resetTimeOutLog2(MsnUtils.timeoutLog);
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
                        MsnUtils.display.setCurrent(canvas);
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
                if (-1 != actionPanel.getPendingId() && 2012 != code && 2013 != code) {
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
                    actionPanel.returnScreen = canvas;
                    actionPanel.removeSelected();
                    int dialogId = actionPanel.addMenuItem((byte) 1, 883, LocalizedStrings.errorMessages[51], notice,
                            MsnUtils.combineCodePoint('\u00f6', (byte) 1),
                            MsnUtils.combineCodePoint('\u0404', (byte) 4), null);
                    actionPanel.focus(dialogId);
                } else {
                    if (2011 == code) {
                        String prompt = LocalizedStrings.errorMessages[92];
                        actionPanel.returnScreen = canvas;
                        actionPanel.removeSelected();
                        int dialogId = actionPanel.addMenuItem((byte) 1, 884, LocalizedStrings.uiLabels[25], prompt,
                                MsnUtils.combineCodePoint('\u009f', (byte) 1),
                                MsnUtils.combineCodePoint('\u00a0', (byte) 4), null);
                        actionPanel.focus(dialogId);
                        lastSelected = dialogId;
                        updateScreen(screenState, null);
                        break;
                    }
                    if (2013 == code) {
                        int dialogId = actionPanel.addMenuItem((byte) 1, 885, LocalizedStrings.errorMessages[51], notice,
                                MsnUtils.combineCodePoint('\u00f8', (byte) 1),
                                MsnUtils.combineCodePoint('\u00f9', (byte) 4), null);
                        actionPanel.focus(dialogId);
                    } else {
                        int dialogId = actionPanel.addMenuItem((byte) 1, 899, LocalizedStrings.errorMessages[51], notice,
                                MsnUtils.combineCodePoint('\u0403', (byte) 1),
                                MsnUtils.combineCodePoint('\u0405', (byte) 4), null);
                        actionPanel.focus(dialogId);
                    }
                }
                new StringBuffer("inside MidletMain::HandleEvent() case MSG_PRTOCOL_TIMEOUT: im_status =")
                        .append(account.getState()).append("preForm=").append(previousState).toString();
                updateScreen(offline ? 31 : previousState, null);
                break;
            }
            case 46:
                String title = null;
                if (screenState == 20)
                    if (activeIndex >= 0) {
                        title = joinBracketed(account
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
                max = max > lineCount
                        ? lineCount
                        : vec2.size();
                boolean found = false;
                for (int i = 0; i < max; i++) {
                    QueuedSubscriber sub2 = (QueuedSubscriber) vec2.elementAt(i);
                    for (int j = 0; j < lineCount; j++) {
                        if (contactArray[i] != null) {
                            if (contactArray[i].address.toLowerCase()
                                    .equals(sub2.address.toLowerCase())) {
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        for (int j = 0; j < lineCount; j++) {
                            if (contactArray[j] == null) {
                                contactArray[j] = sub2;
                                slotUsed[i] = 1;
                                counts[i] = 0;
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
                if (!saveRequested) {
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

                if (screenState == 20) {
                    updateScreen(screenState, null);
                }
                break;
            }

            case 62:
                canvas.setEditable(false);
                canvas.setMenuVisible(true);
                actionPanel.returnScreen = canvas;
                actionPanel.select(lastSelected);
                break;

            default:
                break;
        }
    }

    public final void notifyMenuHost(int event) {
        if (event == 0x23) {
            connection.register(this);
        }
    }

    public final void handleItemSelect(int cursor, Widget widget) {
        switch (screenState) {
            case 26:
                if (canvas.locked) {
                    return;
                }
                if (entries != null) {
                    firstIndex = activeList.getRow();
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
                if ((widget instanceof ScrollableList)
                        && (((ScrollableList) widget).getFlags() & 4) != 0
                        || entries2 == null) {
                    return;
                }
                try {
                    dropCount = activeList.getRow();
                    if (ChatCanvas.busyCount > 0) {
                        return;
                    }
                    if (canSend()) {
                        canvas.addAction('\u0006', (byte) 2);
                        canvas.setAction('\u00c9', 0);
                    }
                    else {
                        canvas.addCommand(6, (byte) 2);
                        canvas.addCommand(201, (byte) 1);
                    }
                    canvas.addCommand(182, (byte) 1);
                    canvas.addCommand(187, (byte) 1);
                    canvas.setAction(MsnClient.applyPresence(entries2[cursor])
                            ? '\u00bb'
                            : '\u00b6',
                            2);
                } catch (Exception e) {
                }
                break;

            case 49:
                activeIndex = -1;
                for (int i = 0; i < contactArray.length; i++) {
                    if (entries.length <= cursor) {
                        continue;
                    }
                    if (slotUsed[i] == 1) {
                        if (contactArray[i] == entries[cursor]) {
                            activeIndex = i;
                            break;
                        }
                    }
                }

                if (entries2 == null) {
                    return;
                }

                if (entries2.length < cursor + 1) {
                    return;
                }
                try {
                    boolean contact = account.isInContactList(entries2[cursor]);
                    boolean online = MsnClient.applyPresence(entries2[cursor]);
                    canvas.addCommand(213, (byte) 1);
                    canvas.addCommand(214, (byte) 1);
                    if (!contact) {
                        return;
                    }
                    canvas.addAction(online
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
}
