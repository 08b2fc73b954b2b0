package messaging;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class ChatController implements CommandListener, ItemStateListener
{
    private Session session;
    private int itemCount = 10;
    private String inputText2;
    private ActionPanel actionPanel;
    private Displayable currentScreen = null;
    private boolean dirty = false;
    private boolean askConfirm = true;
    private String[][] cannedGrid;
    private boolean busy = false;
    private boolean exiting = false;
    private boolean confirmed = false;
    private boolean loading = false;
    private boolean dirty2;
    private int cursorPos;
    byte state;
    private ContactStore connection;
    private ChatEntry[] entries;
    private int[] entryIds;
    private Selector selector;
    private int mode2;
    private int selectedIndex;
    private boolean connected;
    private int screenState;
    private int previousState;
    public MainCanvas canvas;
    private int listTop;
    private ListView activeList;
    private MessageEditor activeForm;
    private byte mode;
    private int choiceCount;
    private ChatLog chatLog;
    protected xmsn.net.MsnAccount account;
    private int lineCount = 10;
    private int activeIndex = -1;
    private Vector[] pendingLists;
    private Vector[] itemQueues;
    private String[] labels;
    private Vector[] histories;
    private int[] counters;
    private int[] lastSlots;
    private Vector fieldValues;
    private xmsn.net.Contact[] contactArray;
    private byte[] slotUsed;
    private int[] counts;
    private Vector buffer;
    private String draft;
    protected String inputText = "";
    protected int editMode = 0;
    private boolean autoSave = true;
    private int cursorRow;
    private int cursorColumn;
    private int hoverIndex = -1;
    public static final byte[] codeValues;
    public static final String[] escapeStrings;

    private void showStateScreen(final Object data)
    {
        canvas.form = new Form("");
        canvas.form.addCommand(canvas.cmdBack);
        canvas.form.addCommand(canvas.cmdOk);
        canvas.form.setCommandListener(this);
        canvas.form.setItemStateListener(this);
        switch (screenState)
        {
            case 14:
            {
                final int n = (mode2 == 0) ? 102 : 105;
                final int n2 = (mode2 == 0) ? 32 : 64;
                canvas.form.setTitle(LocalizedStrings.uiLabels[n]);
                canvas.textField2 = new TextField(LocalizedStrings.uiLabels[65], ContactStore.contacts[mode2].displayName, n2, 1);
                canvas.textField3 = new TextField(LocalizedStrings.uiLabels[66], (ContactStore.contacts[mode2].hasSetting == 1) ? ContactStore.contacts[mode2].inputText : "", 255, 65536);
                canvas.form.append(canvas.textField2);
                canvas.form.append(canvas.textField3);
                if (screenState != 31)
                {
                    canvas.choiceGroup = new ChoiceGroup(LocalizedStrings.uiLabels[67], 2);
                    canvas.choiceGroup.append(LocalizedStrings.xmsnLabels[9], null);
                    canvas.choiceGroup.setSelectedIndex((1 == ContactStore.contacts[mode2].hasSetting) ? 1 : 0, true);
                    canvas.form.append(canvas.choiceGroup);
                    if (mode2 == 1)
                    {
                        canvas.choiceGroup2 = new ChoiceGroup(LocalizedStrings.uiLabels[103], 2);
                        canvas.choiceGroup2.append(LocalizedStrings.uiLabels[103], null);
                        canvas.choiceGroup2.setSelectedIndex(0, ContactStore.contacts[mode2].flag != 0);
                        canvas.form.append(canvas.choiceGroup2);
                    }
                }
                break;
            }
            case 15:
            case 26:
            {
                canvas.form.setTitle(LocalizedStrings.uiLabels[8]);
                final Integer n3;
                if ((n3 = (Integer)data) != null)
                {
                    switch ((int)n3)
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
                            canvas.form.removeCommand(canvas.cmdBack);
                            canvas.cmdCannedLog = new Command(LocalizedStrings.uiLabels[72], 1, 1);
                            canvas.form.addCommand(canvas.cmdCannedLog);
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
                final Integer n4;
                switch (n4 = (Integer)data)
                {
                    case 6:
                    {
                        canvas.form.setTitle(LocalizedStrings.xmsnLabels[31]);
                        canvas.textField2 = new TextField(LocalizedStrings.xmsnLabels[30], "", 130, 0);
                        canvas.textField2.setString(inputText2);
                        canvas.form.append(canvas.textField2);
                        break;
                    }
                }
                break;
            }
            case 20:
            {
                final String text = activeForm.getText();
                final Vector marks = activeForm.getMarks();
                canvas.form.setTitle(LocalizedStrings.uiLabels[63]);
                canvas.textField2 = new TextField(LocalizedStrings.uiLabels[64], "", 256, 0);
                canvas.textField2.setString(this.applyEscapes(text, marks));
                canvas.form.append(canvas.textField2);
                break;
            }
            case 32:
            case 35:
            {
                final int n5 = (mode2 == 0) ? 102 : 105;
                final int n6 = (mode2 == 0) ? 32 : 64;
                canvas.form.setTitle(LocalizedStrings.uiLabels[n5]);
                final int n7 = 4 * selectedIndex;
                final String s = (String)fieldValues.elementAt(n7);
                final String s2 = (String)fieldValues.elementAt(n7 + 1);
                final String s3 = (String)fieldValues.elementAt(n7 + 2);
                final String s4 = (String)fieldValues.elementAt(n7 + 3);
                canvas.textField2 = new TextField(LocalizedStrings.uiLabels[65], s, n6, 1);
                canvas.textField3 = new TextField(LocalizedStrings.uiLabels[66], (s3.compareTo("0") != 0) ? s2 : "", 255, 65536);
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
                    canvas.choiceGroup2.setSelectedIndex(0, s4.compareTo("0") != 0);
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
    private String applyEscapes(final String s, final Vector vector)
    {
        if (vector.size() == 0)
        {
            return s;
        }
        final StringBuffer sb = new StringBuffer(s);
        final int length2 = sb.length();
        for (int i = vector.size() - 1; i >= 0; --i)
        {
            final int n = (Integer)vector.elementAt(i);
            final int n2 = n >> 8 & 0xFF;
            final int n3 = n & 0xFF;
            if (sb.length() > n2)
            {
                sb.deleteCharAt(n2);
            }
            if (n3 != 69 || state != 1)
            {
                for (int j = 0; j < ChatController.codeValues.length; ++j)
                {
                    if (ChatController.codeValues[j] == n3)
                    {
                        if (length2 > n2)
                        {
                            sb.insert(n2, ChatController.escapeStrings[j]);
                        }
                        break;
                    }
                }
            }
            else if (length2 > n2)
            {
                sb.insert(n2, '\n');
            }
        }
        return sb.toString();
    }

    private void insertEscape(final int n)
    {
        if (n >= ChatController.codeValues.length)
        {
            return;
        }
        final int cursor = activeForm.getCursor();
        final Vector marks = activeForm.getMarks();
        final String text = activeForm.getText();
        int n2 = -1;
        for (int i = 0; i < marks.size(); ++i)
        {
            final int intValue;
            int n3;
            if ((n3 = ((intValue = (Integer)marks.elementAt(i)) >> 8 & 0xFF)) >= cursor)
            {
                if (n2 < 0)
                {
                    n2 = i;
                }
                n3++;
                marks.setElementAt(new Integer(intValue & ~0xFF00 | n3 << 8), i);
            }
        }
        final int n4 = cursor << 8 | n;
        if (n2 < 0)
        {
            marks.addElement(new Integer(n4));
        }
        else
        {
            marks.insertElementAt(new Integer(n4), n2);
        }
        final StringBuffer sb = new StringBuffer(text);
        sb.insert(cursor, '\uffff');
        activeForm.update(sb.toString(), marks, cursor + 1);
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

    private Vector findContacts(final String s)
    {
        final Vector vector = new Vector(2);
        for (int length = contactArray.length, i = 0; i < length; ++i)
        {
            xmsn.net.Contact e;
            if ((e = contactArray[i]) != null && e.address.compareTo(s) == 0)
            {
                vector.addElement(e);
            }
        }
        return vector;
    }

    private boolean isContactOnline(final String s)
    {
        if (contactArray == null)
        {
            return false;
        }
        for (int length = contactArray.length, i = 0; i < length; ++i)
        {
            xmsn.net.Contact e;
            if ((e = contactArray[i]) != null && e.address.compareTo(s) == 0 && e.isPaused() && account.stateOf(e) <= 1)
            {
                return true;
            }
        }
        return false;
    }

    private Vector findContactsIgnoreCase(final String s)
    {
        final Vector vector = new Vector(2);
        for (int length = slotUsed.length, i = 0; i < length; ++i)
        {
            if (slotUsed[i] == 1)
            {
                if (contactArray[i] != null)
                {
                    if (contactArray[i].address.toLowerCase().equals(s.toLowerCase()))
                    {
                        vector.addElement(contactArray[i]);
                    }
                }
            }
        }
        return vector;
    }

    private void handleAction(final char c, final byte b)
    {
        switch (c)
        {
            case 1:
            case 233:
            {
                final boolean b2 = (c == '\u0001') ? hasPendingFlags() : true;
                if (askConfirm && b2)
                {
                    final int combineCodePoint = MsnUtils.combineCodePoint(c, b);
                    this.updateScreen(50, new Integer(combineCodePoint));
                    askConfirm = false;
                    return;
                }
                exiting = true;
                askConfirm = true;
                try
                {
                    if (account != null)
                    {
                        account.disconnect(true, c == '\u0001');
                    }
                    if (account != null && (233 == c || 1 == c))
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
                catch (final InterruptedException ex2)
                {
                    ex2.toString();
                }
                MsnMIDlet.quitApp();
                break;
            }
            case 19:
            case 204:
            {
                if (c == '\u00cc' && activeList != null)
                {
                    cursorRow = activeList.getSelectedRow();
                    cursorColumn = activeList.getSelectedColumn();
                }
                if (askConfirm)
                {
                    final int c2 = activeList.getSelectedRow();
                    if (screenState == 26)
                    {
                        for (int i = 0; i < contactArray.length; ++i)
                        {
                            if (slotUsed[i] == 1 && contactArray[i] == entries[c2])
                            {
                                activeIndex = i;
                                break;
                            }
                        }
                    }
                    askConfirm = false;
                    this.actionPanel.addItem((byte)10, 996, LocalizedStrings.uiLabels[60], account.hasActivity() ? LocalizedStrings.errorMessages[56] : LocalizedStrings.uiLabels[61], MsnUtils.combineCodePoint('\u0403', (byte)1), MsnUtils.combineCodePoint('\u0404', (byte)4), null);
                    this.updateScreen(screenState, null);
                    return;
                }
                askConfirm = true;
                if (itemQueues[activeIndex] != null)
                {
                    itemQueues[activeIndex].removeAllElements();
                    itemQueues[activeIndex] = null;
                }
                if (pendingLists[activeIndex] != null)
                {
                    pendingLists[activeIndex].removeAllElements();
                    pendingLists[activeIndex] = null;
                }
                if (histories[activeIndex] != null)
                {
                    histories[activeIndex].removeAllElements();
                }
                labels[activeIndex] = null;
                counters[activeIndex] = 0;
                lastSlots[activeIndex] = -1;
                chatLog.removeContact(contactArray[activeIndex]);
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
                counts[activeIndex] = 0;
                slotUsed[activeIndex] = 0;
                contactArray[activeIndex] = null;
                this.updateScreen(15, null);
                return;
            }
            case 12:
            {
                if (b == 0)
                {
                    askConfirm = false;
                }
                if (askConfirm && this.hasPendingFlags())
                {
                    final int combineCodePoint2 = MsnUtils.combineCodePoint(c, b);
                    this.updateScreen(36, new Integer(combineCodePoint2));
                    askConfirm = false;
                    return;
                }
                askConfirm = true;
                account.disconnect(false, true);
                for (int length = contactArray.length, k = 0; k < length; ++k)
                {
                    slotUsed[k] = 0;
                    contactArray[k] = null;
                    counts[k] = 0;
                }
                if (account.getState() == 2)
                {
                    handleEvent((byte)26, null);
                }
                else
                {
                    actionPanel.reset();
                    connection.refresh();
                    this.updateScreen(31, null);
                    MsnUtils.getDisplay().setCurrent(canvas);
                }
                if (editMode == 0)
                {
                    inputText = "";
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

    public final void showSettings()
    {
        this.updateScreen(14, null);
        final int combineCodePoint = MsnUtils.combineCodePoint('\u0015', (byte)1);
        this.processCommand(combineCodePoint, 0);
    }

    public final void requestSignOut()
    {
        final int combineCodePoint = MsnUtils.combineCodePoint('\f', (byte)1);
        this.processCommand(combineCodePoint, 0);
    }

    public final void deactivateChat()
    {
        if (screenState == 20)
        {
            final xmsn.net.Contact e;
            (e = contactArray[activeIndex]).setActive(false);
            canvas.dirtyFlag = account.hasUnread();
        }
    }

    public final void returnToLogin()
    {
        if (exiting || confirmed)
        {
            return;
        }
        busy = true;
        this.updateScreen(31, null);
    }

    private void buildChatMenu(final int n)
    {
        canvas.clearKeys();
        canvas.addKey((1 == n) ? '\u000f' : '^', (byte)4);
        canvas.addKey('I', (byte)1);
        canvas.addKey('\u0010', (byte)1);
        canvas.addKey('\u00fa', (byte)1);
        if (account.getState() == 0 && xmsn.net.MsnAccount.isSessionReady())
        {
            canvas.addKey('\u00f5', (byte)1);
        }
        canvas.addKey('\u0011', (byte)1);
        canvas.addKey('\u0013', (byte)1);
        int n2 = 0;
        if (choiceCount > 3)
        {
            n2 = entryIds[choiceCount - 3];
        }
        if (n2 != 3 && n2 != 2)
        {
            canvas.addKey('H', (byte)2);
            canvas.addKey('H', (byte)1);
        }
        canvas.addKey('^', (byte)1);
    }

    private void resetChats()
    {
        activeIndex = -1;
        pendingLists = new Vector[lineCount];
        itemQueues = new Vector[lineCount];
        labels = new String[lineCount];
        histories = new Vector[lineCount];
        for (int i = 0; i < lineCount; ++i)
        {
            labels[i] = new String();
            histories[i] = new Vector(1);
        }
        this.contactArray = new xmsn.net.Contact[lineCount];
        slotUsed = new byte[lineCount];
        counts = new int[lineCount];
        this.buffer = null;
        this.draft = null;
        hoverIndex = -1;
    }

    private void showAccountList()
    {
        if (MsnMIDlet.instance == null)
        {
            return;
        }
        autoSave = true;
        canvas.dirtyFlag = false;
        listTop = canvas.addTitleBar(0, LocalizedStrings.uiLabels[43]);
        canvas.setListVisible(true);
        selector = ((selector != null) ? selector : new Selector(canvas.getWidth(), canvas.getContentHeight(), canvas, (byte)3, this, false, 0, true));
        for (int i = 0; i < ContactStore.slotCount - 1; ++i)
        {
            String text;
            if (isBlankOrDefault(text = cannedGrid[i][0]))
            {
                text = LocalizedStrings.uiLabels[130];
            }
            selector.setItem((byte)i, (byte)0, (byte)1, text);
        }
        if (MsnUtils.statusCode == 0 && ContactStore.defaultSlot != 0 && !loading)
        {
            ContactStore.lastSlot = ContactStore.defaultSlot - 1;
        }
        String s = cannedGrid[ContactStore.lastSlot][0];
        int l = ContactStore.lastSlot;
        while (isBlankOrDefault(s))
        {
            ++l;
            s = cannedGrid[l][0];
            if (l > 1)
            {
                break;
            }
        }
        if (!isBlankOrDefault(s))
        {
            ContactStore.lastSlot = l;
        }
        selector.setSelected((byte)(dirty2 ? cursorPos : ContactStore.lastSlot));
        canvas.addComponent(selector, 0, listTop, 4);
        canvas.addKey('\u00c4', (byte)4);
        canvas.addKey('\u00f0', (byte)2);
        canvas.addKey('\u00c4', (byte)1);
        canvas.addKey('\u00c5', (byte)1);
        canvas.addKey('k', (byte)1);
        canvas.addKey('\u000b', (byte)1);
        canvas.addKey('\u00c6', (byte)1);
        canvas.addKey('\u0003', (byte)1);
        canvas.addKey('\u0004', (byte)1);
        canvas.addKey('\u0001', (byte)1);
        previousState = 31;
    }

    private void showEditForm(int n, final String s)
    {
        int n2 = 105;
        int n3 = 64;
        canvas.form = new Form("");
        canvas.form.setCommandListener(this);
        canvas.form.setItemStateListener(this);
        if (account.getState() != 4 && account.getState() != 0)
        {
            if (account.getState() != 1)
            {
                n2 = 215;
            }
        }
        switch (n)
        {
            case 0:
            {
                canvas.form.addCommand(canvas.cmdSend);
                canvas.form.addCommand(canvas.cmdCancel);
                canvas.form.setTitle(LocalizedStrings.uiLabels[n2]);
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
                canvas.promptText = s;
                canvas.form.addCommand(canvas.cmdCancel);
                canvas.form.addCommand(canvas.cmdEdit);
                canvas.form.setTitle(LocalizedStrings.uiLabels[n2]);
                final String text = "";
                final int label = (canvas.promptText == "") ? 7 : 6;
                canvas.textField2 = new TextField(LocalizedStrings.xmsnLabels[label], text, 64, 1);
                canvas.form.append(canvas.textField2);
                canvas.form.append(canvas.promptText);
                break;
            }
            case 1:
            {
                cursorPos = selector.getSelected();
                dirty2 = true;
                canvas.promptText = s;
                canvas.form.addCommand(canvas.cmdSave);
                canvas.form.addCommand(canvas.cmdCancel);
                canvas.form.setTitle(LocalizedStrings.uiLabels[n2]);
                String substring = cannedGrid[selectedIndex][0];
                if (s.compareTo(LocalizedStrings.xmsnLabels[1]) == 0 || s.compareTo(LocalizedStrings.xmsnLabels[2]) == 0)
                {
                    final int index;
                    if ((index = substring.indexOf(64)) > -1)
                    {
                        substring = substring.substring(0, index);
                    }
                }
                final int label2 = (canvas.promptText == "") ? 7 : 6;
                if (canvas.promptText == null || canvas.promptText.length() == 0)
                {
                    n3 += 49;
                }
                canvas.textField2 = new TextField(LocalizedStrings.xmsnLabels[label2], substring, n3, 1);
                canvas.form.append(canvas.textField2);
                canvas.form.append(canvas.promptText);
                final String s2 = cannedGrid[selectedIndex][1];
                final String s3 = cannedGrid[selectedIndex][2];
                canvas.textField3 = new TextField(LocalizedStrings.xmsnLabels[10], (s3.compareTo("0") != 0) ? s2 : "", 255, 65536);
                canvas.form.append(canvas.textField3);
                if (substring.length() != 0)
                {
                    MsnUtils.getDisplay().setCurrentItem(canvas.textField3);
                }
                canvas.choiceGroup2 = new ChoiceGroup(LocalizedStrings.uiLabels[67], 2);
                canvas.choiceGroup2.append(LocalizedStrings.xmsnLabels[9], null);
                canvas.choiceGroup2.setSelectedIndex(0, s3.compareTo("0") != 0);
                canvas.form.append(canvas.choiceGroup2);
                final String s8 = new StringBuffer(String.valueOf(LocalizedStrings.uiLabels[195])).append(":").toString();
                final String s9 = LocalizedStrings.uiLabels[195];
                canvas.choiceGroup3 = new ChoiceGroup(s8, 2);
                canvas.choiceGroup3.append(s9, null);
                canvas.choiceGroup3.setSelectedIndex(0, ContactStore.defaultSlot == selectedIndex + 1);
                canvas.form.append(canvas.choiceGroup3);
                break;
            }
        }
        currentScreen = canvas.form;
        MsnUtils.getDisplay().setCurrent(canvas.form);
    }
}
