package messaging;

import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import messaging.text.Device;
import messaging.text.MsnClient;
import messaging.text.QueuedSubscriber;

public final class ChatController
        implements CommandListener, ItemStateListener
{

    private MainView         mainView;

    private Displayable      currentScreen = null;

    protected MsnClient      account;

    private ContactStore     connection;

    private AppScreen        chatLog;

    private ActionMenu       actionPanel;

    private SelectionTracker activeList;

    private EditSession      activeForm;

    private QueuedSubscriber[] contactArray;

    private int              activeIndex = -1;

    private Vector[]         itemQueues;

    private Vector[]         pendingLists;

    private String[]         labels;

    private Vector[]         histories;

    // identify slot.
    private byte[]           slotUsed;

    private String           draft;

    private String           inputText2;

    private int              ackCount;

    private int              itemCount = 10;

    private String           alertTitle;

    private String           alertText;

    private String           errorHeader;

    private boolean          logEnabled           = false;

    private int[]            counters;

    private int[]            lastSlots;

    private Vector           buffer;

    private EditSession      activeInput;

    protected String         name                 = "";

    private boolean          dirty = false;

    protected String         secret               = "";

    protected int            showFlag             = 0;

    protected int            defaultFlag          = 0;

    public volatile byte     defaultPolicy = 1;

    private OptionRow        selector;

    protected boolean        saved                = false;

    private boolean          autoSave             = true;

    private Device[]         contactRoster = null;

    private int              selectedRow = -1;

    private int              mode2;

    private int              composeStep          = 0;

    private Component[]      entries;

    private ListEntry[]      listEntries;

    private String[][]       cannedGrid;

    private boolean          busy           = false;

    private boolean          finished;

    private boolean          deleteAfterSave  = false;

    public static String     appName          = null;

    public static int        lastSelected     = -1;

    private int              actionMode       = 0;

    private int[]            keyCodes         = {
            1, 4, 6, 7, 8, 9, 2
                                              };

    private String           currentText;

    private boolean          exiting = false;

    private int              screenState;

    private int              previousState;

    private String           cannedLogName    = "CannedMessagesLog";

    private String           timeOutLogName   = "TimeOutLog";

    private boolean          confirmed = false;

    public ChatCanvas        canvas;

    private byte             mode;

    private boolean          loading = false;

    private int              selectedIndex;

    private int              encoding;

    private boolean          confirmed2;

    private boolean          connected;

    public final void commandAction(Command paramCommand,
            Displayable paramDisplayable)
    {
        if (canvas != null)
        {
            canvas.hideMenu();
        }
        currentScreen = null;
        if (actionPanel != null)
        {
            actionPanel.setCurrent2(null);
        }

        if (paramCommand == canvas.okCommand)
        {
            switch (screenState)
            {
                case 19:
                {
                    inputText2 = canvas.nameField.getString();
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
                    contact = contactRoster[ackCount].getName();
                    actionMode = 4;
                    showOptionDialog(32, 190, 600, (byte) 2);
                    if (canvas.choiceGroup.isSelected(0))
                    {
                        logEnabled = true;
                        account.setContactAllowed(contact, true);
                    }
                    chatLog.remove(contact);
                    return;
                }

                case 32: // ok command
                case 35: // ok command
                {
                    String name = canvas.nameField.getString();
                    String secret = canvas.secretField.getString();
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
                        byte defFlag = (byte) ((mode2 == 0) ? (canvas.checkBox
                                .isSelected(0) ? 1 : 0)
                                : 0);
                        this.connection.storeEntry((byte) 1, selectedIndex,
                                flag, name, secret, defFlag, defaultPolicy);
                        if (connected)
                        {
                            int idx = (mode2 == 0) ? 1 : 0;
                            (ContactStore.slots)[idx].name = name;
                            (ContactStore.slots)[idx].secret = secret;
                            (ContactStore.slots)[idx].showFlag = flag;
                            (ContactStore.slots)[idx].defaultFlag = defFlag;
                            (ContactStore.slots)[idx].saved = true;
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
                        String nm = canvas.nameField.getString();
                        String sc = canvas.secretField.getString();
                        if (!isValidEmail(nm))
                        {
                            errorHeader = LocalizedStrings.uiLabels[25];
                            alertTitle = LocalizedStrings.uiLabels[86];
                            alertText = nm;
                            updateScreen(22, null);
                            return;
                        }
                        if (!isValidUserName(sc))
                        {
                            errorHeader = LocalizedStrings.uiLabels[25];
                            alertTitle = LocalizedStrings.uiLabels[80];
                            alertText = "";
                            updateScreen(22, null);
                            return;
                        }
                        (ContactStore.slots)[mode2].name = nm;
                        (ContactStore.slots)[mode2].secret = sc;
                        (ContactStore.slots)[mode2].showFlag = canvas.choiceGroup
                                .isSelected(0) ? 1 : 0;
                        if (mode2 == 1)
                        {
                            (ContactStore.slots)[mode2].defaultFlag = canvas.checkBox
                                    .isSelected(0) ? 1 : 0;
                        }
                        else
                        {
                            (ContactStore.slots)[mode2].defaultFlag = 0;
                        }
                        updateScreen(31, null);
                    }
                    return;
                }
                case 20:
                {
                    // line breaks are marked as "!%" before the text is decoded
                    StringBuffer sb = new StringBuffer(
                            canvas.nameField.getString());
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
                    activeForm.load(this.draft, this.buffer, draft.length());
                    this.labels[activeIndex] = activeForm.getText();
                    this.histories[activeIndex] = activeForm.getParts();
                    draft = "";

                    if (canvas.hasText())
                    {
                        canvas.scrollX = (int) (1 << 15);
                        canvas.scrollY = (int) (1 << 15);
                        if (canvas.lookup != null)
                        {
                            for (int i = 0; i < 30; i++)
                            {
                                canvas.lookup[i] = (int) (1 << 15);
                            }
                        }
                        canvas.rebuild();
                        canvas.showHint('\u00ec', (byte) 1);
                        canvas.showHint('\u00ed', (byte) 4);
                    }
                    else
                    {
                        if (!(activeForm.getText() == null || activeForm
                                .getText().length() == 0))
                        {
                            canvas.showHint('\u000F', (byte) 4);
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
                            String n = canvas.nameField.getString()
                                    + _s;
                            if (isValidEmail(n))
                            {
                                String displayName = this.chatLog.loadLabel(mode);
                                this.chatLog.saveLabel(n, displayName);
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
                    if ((newName = canvas.nameField.getString()) == null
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
        if (paramCommand == canvas.backCommand)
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
        if (paramCommand == canvas.cancelCommand)
        {
            MsnUtils.getDisplay().setCurrent(canvas);
            return;
        }
        if (paramCommand == canvas.selectCommand)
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
            updateScreen(flag, s);
            return;
        }
        if (paramCommand == canvas.saveCommand)
        {
            boolean flag = true;
            String name = canvas.nameField.getString();
            String tmp = name.trim();

            name = tmp + canvas.domainSuffix.trim();

            String secret = canvas.secretField.getString();
            int slot = 0;
            if (name != null && name.length() != 0)
            {
                boolean existed = false;
                int k = 0;
                for (k = 0; k < ContactStore.count; k++)
                {
                    if (name.equals(cannedGrid[k][0]))
                    {
                        existed = true;
                        slot = k + 1;

                    }
                }
                if (!existed)
                {
                    slot = selector.getCurrentOption() + 1;
                    cannedGrid[selector.getCurrentOption()][4] = "1";
                }
            }
            if (!isValidEmail(name))
            {
                String msg = LocalizedStrings.uiLabels[86]
                        + name;
                actionPanel.addItem((byte) 10, 111,
                    LocalizedStrings.uiLabels[25], msg, -1,
                    MsnUtils.combineCodePoint('\u0404',
                                   (byte) 4), null);
                currentScreen = this.canvas.listScreen;
                updateScreen(screenState, null);
                flag = false;
            }
            else if (!isValidUserName(secret))
            {
                String msg = LocalizedStrings.uiLabels[80];
                actionPanel.addItem((byte) 10, 111,
                    LocalizedStrings.uiLabels[25], msg, -1,
                    MsnUtils.combineCodePoint('\u0404',
                                   (byte) 4), null);
                currentScreen = this.canvas.listScreen;
                updateScreen(screenState, null);
                flag = false;
            }
            if (!flag)
            {
                return;
            }

            if (ContactStore.selectedMode != (canvas.bulkCheck.isSelected(0) ? slot : 0))
            {
                ContactStore.selectedMode = canvas.bulkCheck.isSelected(0) ? slot
                        : slot == ContactStore.selectedMode ? 0
                                : ContactStore.selectedMode;
                connection.saveSettings(
                        (byte) ContactStore.settingL,
                        (byte) ContactStore.settingM,
                        (byte) ContactStore.settingD,
                        (byte) ContactStore.settingE,
                        (byte) ContactStore.settingF,
                        (byte) ContactStore.selectedMode,
                        (byte) ContactStore.settingH,
                        (byte) ContactStore.settingI,
                        (byte) ContactStore.settingJ,
                        MsnUtils.isOldVersion() ? (int) (byte) ContactStore.settingK : ContactStore.settingK);
            }
            boolean selected = canvas.checkBox.isSelected(0);
            if (selected)
            {
                Form f = new Form(LocalizedStrings.uiLabels[43]);
                f.append(LocalizedStrings.xmsnLabels[15]);

                f.addCommand(ContactStore.selectedMode == selector
                        .getCurrentOption() + 1 ? canvas.altConfirmCommand
                        : canvas.confirmCommand);
                f.setCommandListener(this);
                MsnUtils.getDisplay().setCurrent(f);
            }
            else
            {
                commandAction(ContactStore.selectedMode == selector
                        .getCurrentOption() + 1 ? canvas.altConfirmCommand
                        : canvas.confirmCommand, paramDisplayable);
            }
            return;
        }
        if (paramCommand == canvas.sendCommand)
        {
            String name = canvas.nameField.getString();
            name = name.trim();
            name = name + canvas.domainSuffix.trim();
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

            this.chatLog.invite(name);
            return;
        }
        if (paramCommand == canvas.confirmCommand)
        {
            String email = canvas.nameField.getString();
            email = email.trim();
            email = email + canvas.domainSuffix.trim();
            String pswd = canvas.secretField.getString();
            cannedGrid[selectedIndex][0] = email;
            cannedGrid[selectedIndex][1] = pswd;
            byte policy = (byte) (canvas.checkBox.isSelected(0) ? 1 : 0);
            connection.storeEntry((byte) 1, selectedIndex, policy, email,
                    pswd, (byte) 0, defaultPolicy);
            cannedGrid[selectedIndex][2] = "" + policy;
            if (deleteAfterSave)
            {
                MsnUtils.getDisplay().setCurrent(canvas);
                canvas.nameField = null;
                canvas.secretField = null;
                canvas.choiceGroup = null;
                canvas.checkBox = null;
                canvas.devices = null;
                canvas.detailsView = null;
                if (canvas.listScreen != null)
                {
                    canvas.listScreen.deleteAll();
                }
                canvas.listScreen = null;
                System.gc();
                MsnUtils.getDisplay().setCurrent(canvas);
                finished = true;
                this.confirmed2 = true;
                processCommand(196, 0);
                deleteAfterSave = false;
            }
            else
            {
                confirmed2 = false;
                updateScreen(31, null);
                MsnUtils.getDisplay().setCurrent(canvas);
                canvas.nameField = null;
                canvas.secretField = null;
                canvas.choiceGroup = null;
                canvas.checkBox = null;
                canvas.devices = null;
                canvas.detailsView = null;
                if (canvas.listScreen != null)
                {
                    canvas.listScreen.deleteAll();
                }
                canvas.listScreen = null;
                System.gc();
                MsnUtils.getDisplay().setCurrent(canvas);
            }
            System.gc();
            return;
        }
        if (paramCommand == canvas.resetCommand)
        {
            int i = canvas.choiceGroup.getSelectedIndex();
            LocalizedStrings.detectLanguage(i);
            LocalizedStrings.loadAll(LocalizedStrings.getLanguage());
            this.connection.flush();
            this.canvas.clearInput();
            MsnUtils.getDisplay().setCurrent(this.canvas);
            updateScreen(31, null);
            return;
        }
        if (paramCommand == canvas.refreshCommand)
        {

            updateScreen(screenState, canvas.getTitle());
            MsnUtils.getDisplay().setCurrent(canvas);

            System.gc();
            return;
        }
        if (paramCommand == canvas.inviteCommand)
        {
            String email = canvas.nameField.getString();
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
            String text = canvas.secretField.getString();
            if (text == null || text.length() == 0)
            {
                return;
            }

            boolean newDialog = true;
            Vector v = findContactsIgnoreCase(email);
            Device[] temp_contacts = null;
            for (int i = 0; i < v.size(); i++)
            {
                QueuedSubscriber temp_userName = (QueuedSubscriber) v
                        .elementAt(i);
                if ((temp_contacts = account.getEndpoints(temp_userName)) != null
                        && temp_contacts.length > 1)
                {
                    continue;
                }
                else
                {
                    newDialog = false;
                    for (int k = 0; k < contactArray.length; k++)
                    {
                        if (temp_userName == contactArray[k])
                        {
                            activeIndex = k;
                            break;
                        }
                    }
                    temp_userName.setPaused(false);
                    updateScreen(20, decodeSymbols(joinBracketed(account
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
                        slotUsed[activeIndex] = (byte) 0;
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
                canvas.appendLine("", LocalizedStrings.uiLabels[30]);
                canvas.rebuild();
                canvas.repaint();
                canvas.serviceRepaints();
                updateScreen(20, joinBracketed(account
                        .getEndpoints(contactArray[activeIndex])));
            }

            text = canvas.secretField.getString();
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

            canvas.showHint('^', (byte) 4);

            String[] lines = MsnUtils.splitLines(text);
            String[] bra = new String[lines.length + 1];
            String tmp = "";
            tmp = chatLog.loadName();
            tmp = MsnUtils.truncateTextWithSuffix(tmp,
                    MsnUtils.defaultFont, LocalizedStrings.uiLabels[24], encoding, true);
            bra[0] = (char) 1 + tmp;
            for (int k = 0; k < lines.length; k++)
            {
                bra[k + 1] = lines[k];
            }
            this.addLines(bra, activeIndex, encoding,
                    MsnUtils.defaultFont);

            activeForm.restore(itemQueues[activeIndex],
                    pendingLists[activeIndex], ContactStore.settingI == 1);

            MsnUtils.getDisplay().setCurrent(canvas);
            return;

        }
        if (paramCommand == canvas.exitCommand)
        {
            MsnUtils.getDisplay().setCurrent(canvas);

            autoSave = false;
            processCommand(MsnUtils.combineCodePoint('\u00c4', (byte) 0), 0);
            System.gc();
            return;
        }
        if (paramCommand == canvas.restoreCommand)
        {
            mode = 0;
            updateScreen(previousState, null);

            MsnUtils.getDisplay().setCurrent(canvas);
            connection.saveSettings(
                    (byte) ContactStore.settingL,
                    (byte) ContactStore.settingM,
                    (byte) ContactStore.settingD,
                    (byte) ContactStore.settingE,
                    (byte) ContactStore.settingF,
                    (byte) ContactStore.selectedMode,
                    (byte) ContactStore.settingH,
                    (byte) ContactStore.settingI,
                    (byte) ContactStore.settingJ,
                    MsnUtils.isOldVersion() ? (int) (byte) ContactStore.settingK : ContactStore.settingK);
            System.gc();
            return;
        }
        if (paramCommand == canvas.altConfirmCommand
                && ContactStore.selectedMode != 0)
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

}
