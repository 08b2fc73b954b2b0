package messaging;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * The full-screen canvas every screen is drawn on: a title bar, the body (text lines and the
 * widgets added with addWidget) and the soft-key bar. Commands are packed codes
 * (pos << 16 | char, MsnUtils.combineCodePoint) labelled with MsnUtils.lookupCharString(code):
 * pos 1 is the left soft key (a menu when there are several), 2 the fire key, 4 the right soft key.
 * A pressed key runs ChatController.processCommand(code, 0); other keys go to the focused widget.
 */
public final class ChatCanvas extends Canvas implements Runnable {

    // Height of the soft-key bar (MsnUtils.softkeyBarImage)
    public static int footerHeight;
    // New-message pop-ups waiting to be viewed
    public static int busyCount;
    // Highlighted row of the open soft-key menu, -1 while no menu is open
    private static int menuIndex = -1;

    public ChatController controller;
    // y of the body, below the title bar
    public int headerHeight;
    public boolean closePending;
    // Refresh-timer ticks
    public int ticks;

    // Commands and items of the LCDUI forms the controller builds
    public Command okCommand;
    public Command backCommand;
    public Command cancelCommand;
    public Command saveCommand;
    public Command selectCommand;
    public Command sendCommand;
    public Command inviteCommand;
    public Command confirmCommand;
    public Command altConfirmCommand;
    public Command resetCommand;
    public Command refreshCommand;
    public Command exitCommand;
    public Command restoreCommand;
    public Form form;
    public TextField textField2;
    public TextField textField3;
    public ChoiceGroup choiceGroup;
    public ChoiceGroup choiceGroup2;
    public ChoiceGroup choiceGroup3;
    public StringItem stringItem2;
    public StringItem stringItem3;
    public String promptText;

    // The new-message pop-up (setDirty): marquee position of the sender and first message line
    // shown; 32768 starts them again
    public int scrollX;
    public int scrollY;
    public int[] rowOffsets;
    public boolean popupShown;
    // Some conversation has unread text: a mark in the title bar
    public boolean dirtyFlag;
    // True when the canvas may be taller than the screen (never on this canvas)
    public boolean extendedHeight;
    // State the controller keeps on the canvas
    public boolean locked;
    public boolean pendingSoftkeys;
    public boolean softkeysVisible;

    private Font font = MsnUtils.defaultFont;
    private boolean running = true;
    private int refreshInterval;
    // Repaint on every tick (setRefresh)
    private boolean refreshing;
    private int elapsed;
    // Time-out of a pop-up without soft keys, in 100 ms steps
    private int countdown;

    private String title = "";
    // 1: left and right page the title (commands 'F' and 'G')
    private int titleMode;
    private String label;
    private String text;
    private String detail;
    private String status;
    // -1 while no progress bar is shown
    private int progress = -1;
    private boolean scrollable;
    private int scroll;

    private Vector widgets = new Vector(2);
    private Widget focus;

    private Vector commands = new Vector(8);
    // Codes added with addCommand(int, byte): shown grey, not run
    private Vector disabled = new Vector(2);

    private boolean reconnecting;
    private boolean busy;
    private String inputMode;

    // Sign-in progress: kept across clearContent until setEnabled(false) / resetInput()
    private boolean progressShown = true;
    private String prompt;
    private int maxHeight;

    // The emoticon picker over the conversation (setEditing) and the icon picked in it
    private boolean editing;
    private int pick;

    private boolean dirty;
    private String senderName;
    private String messageText;

    private SoundPlayer sound = new SoundPlayer();
    private int mode;
    private boolean highlight;
    private boolean editable;
    private boolean menuVisible;
    private boolean listVisible;

    /**
     * main: the controller's canvas, which holds the form commands (the other one shows the
     * ActionMenu pop-ups).
     */
    public ChatCanvas(boolean main) {
        setFullScreenMode(true);
        headerHeight = font.getHeight() + 4;
        footerHeight = MsnUtils.softkeyBarImage.getHeight();
        if (main) {
            clearInput();
        }
        new Thread(this).start();
    }

    /**
     * Makes the form commands again, in the language now loaded.
     */
    public final void clearInput() {
        inputMode = null;
        okCommand = new Command(LocalizedStrings.uiLabels[31], Command.OK, 1);
        backCommand = new Command(LocalizedStrings.uiLabels[5], Command.BACK, 2);
        cancelCommand = new Command(LocalizedStrings.uiLabels[22], Command.CANCEL, 2);
        saveCommand = new Command(LocalizedStrings.uiLabels[14], Command.OK, 1);
        selectCommand = new Command(LocalizedStrings.uiLabels[23], Command.OK, 1);
        sendCommand = new Command(LocalizedStrings.uiLabels[31], Command.OK, 1);
        inviteCommand = new Command(LocalizedStrings.uiLabels[72], Command.OK, 1);
        confirmCommand = new Command(LocalizedStrings.uiLabels[31], Command.OK, 1);
        altConfirmCommand = new Command(LocalizedStrings.uiLabels[31], Command.OK, 1);
        resetCommand = new Command(LocalizedStrings.uiLabels[31], Command.OK, 1);
        refreshCommand = new Command(LocalizedStrings.uiLabels[185], Command.SCREEN, 3);
        exitCommand = new Command(LocalizedStrings.uiLabels[31], Command.OK, 1);
        restoreCommand = new Command(LocalizedStrings.uiLabels[14], Command.OK, 1);
    }

    public final void setController(ChatController controller) {
        this.controller = controller;
    }

    /**
     * Stops the refresh timer.
     */
    public final void dispose() {
        running = false;
    }

    /**
     * The refresh timer: counts ticks every refreshInterval ms (500 when none is set) and repaints
     * the canvas while it is shown; runs down the time-out set by setOrder.
     */
    public final void run() {
        while (running) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
            }
            if (countdown > 0 && isShown() && --countdown == 0) {
                controller.handleEvent((byte) 47, null);
            }
            elapsed += 100;
            if (elapsed >= (refreshInterval > 0 ? refreshInterval : 500)) {
                elapsed = 0;
                ticks++;
                if (dirty) {
                    scrollX += 4;
                    if (ticks % 4 == 0) {
                        scrollY++;
                    }
                }
                if (isShown() && (refreshing || refreshInterval > 0 || dirty || busy)) {
                    repaint();
                }
            }
        }
    }

    public final void setRefreshInterval(int ms) {
        refreshInterval = ms;
    }

    // ---- layout

    public final int getBottomBarHeight() {
        return footerHeight;
    }

    /**
     * The row height of lists and text views.
     */
    public final int getOrigin() {
        return Math.max(20, font.getHeight() + 4);
    }

    /**
     * The height between the title bar and the soft-key bar.
     */
    public final int getBodyHeight() {
        return getHeight() - headerHeight - footerHeight;
    }

    /**
     * Closes the soft-key menu.
     */
    public static void resetShared() {
        menuIndex = -1;
    }

    public final void hideMenu() {
        resetShared();
        repaint();
    }

    /**
     * Empties the body: text, widgets, title and time-out. The sign-in progress stays.
     */
    public final void clearContent() {
        widgets.removeAllElements();
        focus = null;
        title = "";
        titleMode = 0;
        label = null;
        text = null;
        detail = null;
        status = null;
        countdown = 0;
        refreshInterval = 0;
        refreshing = false;
        inputMode = null;
        scroll = 0;
        repaint();
    }

    public final void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    public final void resetScroll() {
        scroll = 0;
    }

    public final void setMaxHeight(int height) {
        maxHeight = height;
    }

    /**
     * The height left for a list when the canvas is h high.
     */
    public final int fitHeight(int h) {
        return h - headerHeight - footerHeight;
    }

    /**
     * Lays out and paints again.
     */
    public final void refresh() {
        repaint();
    }

    public final void setRefresh(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public final void setEditable(boolean editable) {
        this.editable = editable;
    }

    public final void setMenuVisible(boolean visible) {
        menuVisible = visible;
    }

    public final void setListVisible(boolean visible) {
        listVisible = visible;
    }

    /**
     * Places w at (x, y); the first focusable widget gets the keys.
     */
    public final void addWidget(Widget w, int x, int y, int anchor) {
        w.canvas = this;
        w.x = x;
        w.y = y;
        widgets.addElement(w);
        if (focus == null && w.focusable) {
            focus = w;
        }
        repaint();
    }

    /**
     * Passes a focus code (200 focus, -200 unfocus) to the focused widget.
     */
    public final void dispatchEvent(int code) {
        if (focus != null) {
            focus.handleFocus(code);
        }
    }

    // ---- texts

    /**
     * Sets the title; mode 1 shows arrows, and left and right then page with 'F' and 'G'.
     */
    public final void setLabel(int mode, String title) {
        this.title = title == null ? "" : title;
        this.titleMode = mode;
        repaint();
    }

    /**
     * Sets the title and returns the y where the body starts.
     */
    public final int addText(int mode, String title) {
        setLabel(mode, title);
        return headerHeight;
    }

    public final String getTitle() {
        return title;
    }

    /**
     * The body: a bold label line and a wrapped text.
     */
    public final void setText(String label, String text) {
        this.label = label;
        this.text = text;
        repaint();
    }

    /**
     * The body text; mode 1 shows the detail (setDetail) below it.
     */
    public final void setText(String text, int mode) {
        this.label = null;
        this.text = text;
        repaint();
    }

    public final void setDetail(String detail) {
        this.detail = detail;
        repaint();
    }

    /**
     * A centred status line below the body text.
     */
    public final void addStatus(String status, int mode) {
        this.status = status;
        repaint();
    }

    /**
     * Shows a progress bar (0 to 100) below the status line.
     */
    public final void setProgress(int percent) {
        progress = percent;
        progressShown = true;
        repaint();
    }

    public final int progress() {
        return progress;
    }

    /**
     * The line under the progress bar.
     */
    public final void setPrompt(String prompt) {
        this.prompt = prompt;
        repaint();
    }

    /**
     * Shows or hides the progress bar and its line.
     */
    public final void setEnabled(boolean enabled) {
        progressShown = enabled;
        repaint();
    }

    public final void resetInput() {
        prompt = null;
        progress = -1;
    }

    /**
     * Time-out of the pop-up on screen in 100 ms steps; ChatController.handleEvent(47) follows.
     */
    public final void setOrder(int order) {
        countdown = order;
    }

    public final void showInputMode(boolean show, String mode) {
        inputMode = show ? mode : null;
        repaint();
    }

    /**
     * The connection status MsnClient reports, shown in the title bar.
     */
    public final void setReconnecting(boolean reconnecting) {
        this.reconnecting = reconnecting;
        repaint();
    }

    public final void setBusy(boolean busy) {
        this.busy = busy;
        repaint();
    }

    // ---- the emoticon picker and the new-message pop-up

    public final void setEditing(boolean editing) {
        this.editing = editing;
        repaint();
    }

    public final boolean hasOverlay() {
        return editing;
    }

    /**
     * The text of the conversation editor (the focused widget) with its emoticons written out and
     * the emoticon picked inserted at the cursor.
     */
    public final String getInputText() {
        EditSession editor = (EditSession) focus;
        String s = editor.getText();
        Vector marks = editor.getImageIndices();
        StringBuffer sb = new StringBuffer();
        int m = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == editor.getCursorPos()) {
                sb.append(escape(pick));
            }
            if (i < s.length()) {
                if (s.charAt(i) == '\uffff' && m < marks.size()) {
                    sb.append(escape(((Integer) marks.elementAt(m++)).intValue() & 0xff));
                } else {
                    sb.append(s.charAt(i));
                }
            }
        }
        return sb.toString();
    }

    // The text of emoticon icon `code`
    private static String escape(int code) {
        for (int i = 0; i < ChatController.emoticonIcons.length; i++) {
            if (ChatController.emoticonIcons[i] == code) {
                return ChatController.emoticons[i];
            }
        }
        return "";
    }

    public final void setDirty(boolean dirty) {
        this.dirty = dirty;
        repaint();
    }

    public final boolean isFullRedraw() {
        return dirty;
    }

    public final void setSenderName(String name) {
        senderName = name;
    }

    public final void setMessageText(String text) {
        messageText = text;
    }

    /**
     * The user is choosing: in the soft-key menu or the emoticon picker.
     */
    public final boolean isSelectionActive() {
        return menuIndex >= 0 || editing;
    }

    /**
     * The user is typing in a form or text box, or choosing in the soft-key menu.
     */
    public final boolean isInputActive() {
        return menuIndex >= 0 || !isShown();
    }

    /**
     * The new-message sound.
     */
    public final SoundPlayer getSound() {
        return sound;
    }

    // ---- commands

    public final void addSoftKey(int code) {
        Integer c = new Integer(code);
        disabled.removeElement(c);
        if (MsnUtils.getByteFromCode(code) == 4) {
            // the right soft key holds one command, the last one set (Clear or Contacts in a conversation)
            Vector old = commandsAt(4);
            for (int i = 0; i < old.size(); i++) {
                commands.removeElement(old.elementAt(i));
            }
        }
        if (!commands.contains(c)) {
            commands.addElement(c);
        }
        repaint();
    }

    public final void addAction(char c, byte pos) {
        addSoftKey(MsnUtils.combineCodePoint(c, pos));
    }

    /**
     * Adds the command greyed out.
     */
    public final void addCommand(int id, byte pos) {
        Integer c = new Integer(MsnUtils.combineCodePoint((char) id, pos));
        if (!commands.contains(c)) {
            commands.addElement(c);
            disabled.addElement(c);
        }
        repaint();
    }

    public final void clearCommands() {
        commands.removeAllElements();
        disabled.removeAllElements();
        menuIndex = -1;
        repaint();
    }

    // The commands at soft-key position pos
    private Vector commandsAt(int pos) {
        Vector v = new Vector(4);
        for (int i = 0; i < commands.size(); i++) {
            int code = ((Integer) commands.elementAt(i)).intValue();
            if (MsnUtils.getByteFromCode(code) == pos) {
                v.addElement(commands.elementAt(i));
            }
        }
        return v;
    }

    // Runs the command unless it is greyed out
    private void fire(Integer code) {
        if (!disabled.contains(code)) {
            menuIndex = -1;
            controller.processCommand(code.intValue(), 0);
        }
        repaint();
    }

    // ---- keys

    public final void keyPressed(int keyCode) {
        Vector menu = commandsAt(1);
        if (menuIndex >= 0) {
            if (keyCode == -1 || keyCode == -2) {
                menuIndex = (menuIndex + (keyCode == -1 ? menu.size() - 1 : 1)) % menu.size();
                repaint();
            } else if (keyCode == -5 || keyCode == -6) {
                fire((Integer) menu.elementAt(menuIndex));
            } else if (keyCode == -7) {
                menuIndex = -1;
                repaint();
            }
            return;
        }
        if (editing && keyCode >= -4 && keyCode <= -1) {
            int columns = Constants.columns;
            int step = keyCode == -1 ? -columns : keyCode == -2 ? columns : keyCode == -3 ? -1 : 1;
            pick = (pick + step + 64) % 64;
            repaint();
            return;
        }
        switch (keyCode) {
            case -6:
                if (menu.size() == 1) {
                    fire((Integer) menu.elementAt(0));
                } else if (menu.size() > 1) {
                    menuIndex = 0;
                    repaint();
                }
                return;
            case -7:
            case -5: {
                Vector keys = commandsAt(keyCode == -7 ? 4 : 2);
                if (keys.size() > 0) {
                    fire((Integer) keys.elementAt(0));
                    return;
                }
                break;
            }
            case -3:
            case -4:
                if (titleMode == 1) {
                    controller.processCommand(MsnUtils.combineCodePoint(keyCode == -3 ? 'F' : 'G', (byte) 0), 0);
                    return;
                }
                break;
            case -1:
            case -2:
                if (focus == null && scrollable) {
                    scroll = Math.max(0, Math.min(maxHeight, scroll + (keyCode == -1 ? -getOrigin() : getOrigin())));
                    repaint();
                    return;
                }
                break;
        }
        if (focus != null) {
            focus.handleKey(keyCode);
            repaint();
        }
    }

    // ---- painting

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        g.setClip(0, 0, w, h);
        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        g.setFont(font);

        // body text
        int y = headerHeight + 2 - scroll;
        int fontHeight = font.getHeight();
        g.setClip(0, headerHeight, w, getBodyHeight());
        if (label != null && label.length() != 0) {
            g.setColor(0);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            g.drawString(label, 2, y, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            y += fontHeight + 2;
        }
        String[] body = { text, detail };
        for (int i = 0; i < body.length; i++) {
            if (body[i] != null) {
                String[] lines = MsnUtils.wrapLines(MsnUtils.splitLines(body[i]), font, w - 4);
                g.setColor(i == 0 ? 0 : 0x7f7f7f);
                for (int j = 0; j < lines.length; j++) {
                    g.drawString(lines[j], 2, y, Graphics.TOP | Graphics.LEFT);
                    y += fontHeight;
                }
                y += 2;
            }
        }
        if (status != null) {
            y = Math.max(y, headerHeight + getBodyHeight() / 2 - fontHeight);
            g.setColor(0);
            g.drawString(status, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += fontHeight + 4;
        }
        if (status != null && progressShown && progress >= 0) {
            g.setColor(0x7f7f7f);
            g.drawRect(10, y, w - 21, 8);
            g.setColor(0x3681ff);
            g.fillRect(11, y + 1, (w - 22) * Math.min(progress, 100) / 100, 7);
            if (prompt != null) {
                g.setColor(0);
                g.drawString(prompt, w / 2, y + 12, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // widgets
        for (int i = 0; i < widgets.size(); i++) {
            g.setClip(0, headerHeight, w, getBodyHeight());
            ((Widget) widgets.elementAt(i)).paintOffset(g, 0);
        }

        // the emoticon picker: the 8 x 8 sheet of 20 x 20 icons
        if (editing) {
            int size = 20 * Constants.columns;
            int left = (w - size) / 2;
            int top = headerHeight + 2;
            g.setClip(0, headerHeight, w, getBodyHeight());
            g.setColor(0xffffff);
            g.fillRect(left - 2, top - 2, size + 4, size + 4);
            g.drawImage(MsnUtils.emoticonImage, left, top, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xff0000);
            g.drawRect(left + pick % Constants.columns * 20, top + pick / Constants.columns * 20, 19, 19);
        }

        // the new-message pop-up
        if (dirty) {
            popupShown = true;
            if (scrollX >= 32768) {
                scrollX = 0;
            }
            String[] lines = MsnUtils.wrapLines(MsnUtils.splitLines(messageText == null ? "" : messageText), font, w - 16);
            if (scrollY >= 32768 || scrollY > lines.length - 2) {
                scrollY = 0;
            }
            int boxHeight = 3 * (fontHeight + 2) + 6;
            int top = headerHeight + (getBodyHeight() - boxHeight) / 2;
            g.setClip(0, 0, w, h);
            g.setColor(0xffffe0);
            g.fillRect(4, top, w - 9, boxHeight);
            g.setColor(0x3681ff);
            g.drawRect(4, top, w - 9, boxHeight);
            g.setClip(8, top, w - 16, boxHeight);
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            String name = senderName == null ? "" : senderName;
            int nameWidth = g.getFont().stringWidth(name);
            if (nameWidth <= w - 16 || scrollX > nameWidth) {
                scrollX = 0;
            }
            g.setColor(0);
            g.drawString(name, 8 - scrollX, top + 3, Graphics.TOP | Graphics.LEFT);
            g.setFont(font);
            for (int i = 0; i < 2 && scrollY + i < lines.length; i++) {
                g.drawString(lines[scrollY + i], 8, top + 3 + (i + 1) * (fontHeight + 2), Graphics.TOP | Graphics.LEFT);
            }
        }

        // title bar
        g.setClip(0, 0, w, h);
        g.setFont(font);
        g.setColor(0x3681ff);
        g.fillRect(0, 0, w, headerHeight);
        g.setColor(0xffffff);
        int right = w - 2;
        String marks = (dirtyFlag ? "!" : "") + (busy ? "*" : "") + (reconnecting ? "~" : "")
                + (inputMode != null ? inputMode : "");
        if (marks.length() != 0) {
            g.drawString(marks, right, 2, Graphics.TOP | Graphics.RIGHT);
            right -= font.stringWidth(marks) + 2;
        }
        if (titleMode == 1) {
            g.drawString("<", 2, 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(">", right, 2, Graphics.TOP | Graphics.RIGHT);
            g.setClip(10, 0, right - 20, headerHeight);
            g.drawString(title, (right + 2) / 2, 2, Graphics.TOP | Graphics.HCENTER);
        } else {
            g.setClip(0, 0, right - 2, headerHeight);
            g.drawString(title, 2, 2, Graphics.TOP | Graphics.LEFT);
        }

        // soft-key bar
        g.setClip(0, 0, w, h);
        int top = h - footerHeight;
        for (int x = 0; x < w; x += MsnUtils.softkeyBarImage.getWidth()) {
            g.drawImage(MsnUtils.softkeyBarImage, x, top, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(0x3681ff);
        g.drawLine(0, top, w, top);
        Vector menu = commandsAt(1);
        int textY = top + (footerHeight - fontHeight) / 2;
        if (menu.size() == 1) {
            drawKey(g, (Integer) menu.elementAt(0), 2, textY, Graphics.TOP | Graphics.LEFT);
        } else if (menu.size() > 1) {
            g.setColor(0);
            g.drawString(MsnUtils.lookupCharString(154), 2, textY, Graphics.TOP | Graphics.LEFT);
        }
        Vector keys = commandsAt(2);
        if (keys.size() > 0) {
            drawKey(g, (Integer) keys.elementAt(0), w / 2, textY, Graphics.TOP | Graphics.HCENTER);
        }
        keys = commandsAt(4);
        if (keys.size() > 0) {
            drawKey(g, (Integer) keys.elementAt(0), w - 2, textY, Graphics.TOP | Graphics.RIGHT);
        }

        // the open soft-key menu, above the left soft key
        if (menuIndex >= 0) {
            int rowHeight = fontHeight + 4;
            int menuWidth = 0;
            for (int i = 0; i < menu.size(); i++) {
                int code = ((Integer) menu.elementAt(i)).intValue();
                menuWidth = Math.max(menuWidth, font.stringWidth(MsnUtils.lookupCharString(code)) + 8);
            }
            menuWidth = Math.min(menuWidth, w - 4);
            int visible = Math.min(menu.size(), (top - headerHeight) / rowHeight);
            int first = Math.max(0, menuIndex - visible + 1);
            int menuTop = top - visible * rowHeight - 2;
            g.setColor(0xffffff);
            g.fillRect(1, menuTop, menuWidth, visible * rowHeight + 1);
            g.setColor(0x3681ff);
            g.drawRect(1, menuTop, menuWidth, visible * rowHeight + 1);
            for (int i = first; i < first + visible; i++) {
                int rowTop = menuTop + 1 + (i - first) * rowHeight;
                if (i == menuIndex) {
                    g.setColor(0xffcc00);
                    g.fillRect(2, rowTop, menuWidth - 1, rowHeight);
                }
                drawKey(g, (Integer) menu.elementAt(i), 5, rowTop + 2, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawKey(Graphics g, Integer code, int x, int y, int anchor) {
        g.setColor(disabled.contains(code) ? 0xa0a0a0 : 0);
        g.drawString(MsnUtils.lookupCharString(code.intValue()), x, y, anchor);
    }
}
