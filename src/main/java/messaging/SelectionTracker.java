/*
 * A scrolling list that keeps a selected item and a scroll position in rows, turns keys into
 * moves, value changes or commands for the ChatController, and paints the rows in view. Every
 * change of selection goes through showSelection, which clamps the index and scrolls it into view
 * before a repaint or controller call. In detail mode an item spans two rows, so item indices
 * (selection, marks, values) and row indices (names, icons, colours, scrolling) differ by a factor
 * of two. Titled lists never select the heading rows 0 and 2.
 */
package messaging;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A list of rows with an optional 17x17 icon each (a frame of MsnUtils.shadowImage): the contact
 * and conversation lists, help topics, status choices, settings and contact details. An icon value
 * carries flags above bit 16: 0x10000 draws the row in blue, 0x20000 (or setMarked) in grey.
 * Moving the selection calls ChatController.handleItemSelect, fire sends command 0x17 (Select).
 */
public final class SelectionTracker extends Widget {

    private int width;
    private int height;
    private int iconWidth;
    private int rowHeight;
    private Font font;
    private String[] names;
    private int[] icons;
    private int[] colors;
    private ChatController controller;
    /**
     * Sized by rows but indexed by item, so in detail mode only the first half is used.
     */
    private boolean[] marked;
    private boolean[] disabled;
    /**
     * An item index, not a row; after clamping on an empty list it is 0 while getSelectedIndex
     * reports -1.
     */
    private int selectedIndex;
    /**
     * Index of the first row drawn, not of an item.
     */
    private int scrollOffset;
    private int flags;
    private boolean detailMode;
    private boolean showValues;
    private boolean readOnly;
    private int[] values;
    private int[] choiceCounts;
    // rows 0 and 2 are headings, row 1 shows titleIcon
    private boolean titled;
    private int titleIcon;
    private ScrollBar scrollBar;
    // Keep the rows' positions when the list is rebuilt (conversation list)
    public boolean keepAlignment;

    public SelectionTracker(int width, int height, int iconWidth, int rowHeight, Font font, String[] names, int[] icons,
                            boolean multiple, ChatController controller, boolean wrap) {
        this(width, height, iconWidth, rowHeight, font, names, icons, multiple, controller, wrap, null);
    }

    public SelectionTracker(int width, int height, int iconWidth, int rowHeight, Font font, String[] names, int[] icons,
                            boolean multiple, ChatController controller, boolean wrap, int[] colors) {
        this.width = width;
        this.height = height;
        this.iconWidth = iconWidth;
        this.rowHeight = rowHeight;
        this.font = font;
        this.names = names == null ? new String[0] : names;
        this.icons = icons;
        this.colors = colors;
        this.controller = controller;
        this.marked = new boolean[this.names.length];
        this.disabled = new boolean[this.names.length];
        this.focusable = true;
    }

    // One entry per selectable item: a row, or a pair of rows in detail mode
    private int itemCount() {
        // With 7 names in detail mode this gives 3 items; the odd last row is drawn but never
        // selected.
        return detailMode ? names.length / 2 : names.length;
    }

    private int rowsPerItem() {
        return detailMode ? 2 : 1;
    }

    private int visibleRows() {
        return height / rowHeight;
    }

    public final int getSelectedIndex() {
        // -1 on an empty list.
        return selectedIndex < itemCount() ? selectedIndex : -1;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

    public final void setSelectedIndex(int index) {
        selectedIndex = index;
        // Landing on a heading row moves down one: 0 becomes 1, 2 becomes 3.
        if (titled && (index == 0 || index == 2)) {
            selectedIndex = index + 1;
        }
        showSelection();
    }

    public final void restoreSelection(int scroll, int index) {
        scrollOffset = scroll;
        selectedIndex = index;
        showSelection();
    }

    // Scrolls so that the selected item, kept within the list, is in view
    private void showSelection() {
        // On an empty list min gives -1 and max lifts it to 0.
        selectedIndex = Math.max(0, Math.min(selectedIndex, itemCount() - 1));
        // Whole items that fit; in detail mode an odd spare row is left unused.
        int shown = visibleRows() / rowsPerItem();
        int first = scrollOffset / rowsPerItem();
        if (selectedIndex < first) {
            first = selectedIndex;
        } else if (selectedIndex >= first + shown) {
            first = selectedIndex - shown + 1;
        }
        // Example: 10 names, 5 visible rows, detail mode, item 4 selected from the top: shown is
        // 2, first becomes 3 and scrollOffset min(6, 10 - 4) = 6, showing rows 6 to 9. The outer
        // max keeps 0 when the list is shorter than the view.
        scrollOffset = Math.max(0, Math.min(first * rowsPerItem(), names.length - shown * rowsPerItem()));
    }

    public final void setFocused(boolean focused) {
        selected = focused;
    }

    public final void setMode(byte mode) {
        flags = mode;
    }

    public final int getFlags() {
        return flags;
    }

    public final void setShowValues(boolean show) {
        showValues = show;
    }

    public final void setDetailMode(boolean detail) {
        detailMode = detail;
    }

    /**
     * Option rows: item i (a pair of rows in detail mode) holds values[i], one of choiceCounts[i]
     * choices, which left, right and fire change.
     */
    public final void setOptions(boolean checkable, int[] values, int[] choiceCounts) {
        this.values = values;
        this.choiceCounts = choiceCounts;
        if (checkable) {
            flags |= 4;
        }
    }

    public final int[] getValues() {
        return values;
    }

    public final void setMarked(int index, boolean mark) {
        marked[index] = mark;
        requestRepaint();
    }

    /**
     * Greys the row out; fire does nothing on it.
     */
    public final void setItemDisabled(int index, boolean disable) {
        disabled[index] = disable;
        requestRepaint();
    }

    public final void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public final void setTitle(boolean titled, byte presence) {
        this.titled = titled;
        this.titleIcon = ChatController.mapStatusCode(presence);
    }

    public final int getRowHeight() {
        return rowHeight;
    }

    public final void layout() {
    }

    public final int getHeight() {
        return height;
    }

    protected final void handleKey(int keyCode) {
        int count = itemCount();
        if (keyCode == -1 || keyCode == -2) {
            // -1 steps back a row or item, -2 forward.
            int step = keyCode == -1 ? -1 : 1;
            if (readOnly) {
                // Read-only lists have no selection; the view scrolls one row, clamped so the last
                // row stays at the bottom.
                scrollOffset = Math.max(0, Math.min(scrollOffset + step, names.length - visibleRows()));
                requestRepaint();
                return;
            }
            int index = selectedIndex + step;
            // One extra step suffices because the heading rows are not adjacent; from 1 going back
            // this reaches -1 and the key is ignored.
            if (titled && (index == 0 || index == 2)) {
                index += step;
            }
            // The selection stops at either end rather than wrapping.
            if (index < 0 || index >= count) {
                return;
            }
            selectedIndex = index;
            showSelection();
            requestRepaint();
            controller.handleItemSelect(selectedIndex, this);
            return;
        }
        // Checked before the fire command, so fire on an option item cycles its value and sends
        // nothing.
        if (values != null && selectedIndex < values.length
                && (keyCode == -3 || keyCode == -4 || keyCode == -5)) {
            int n = choiceCounts[selectedIndex];
            // Adding n - 1 steps back without going negative: with 3 choices, -3 turns 0 into 2
            // and the other keys turn 0 into 1.
            values[selectedIndex] = (values[selectedIndex] + (keyCode == -3 ? n - 1 : 1)) % n;
            requestRepaint();
            return;
        }
        if (keyCode == -5 && !readOnly && selectedIndex < count && !disabled[selectedIndex]) {
            // The command's argument is the item index.
            controller.processCommand(MsnUtils.combineCodePoint('\u0017', (byte) 0), selectedIndex);
        }
    }

    public final void paint(Graphics g) {
        saveClip(g);
        // Width left for text after the scroll-bar track, the icon column and 4 pixels of padding.
        int textWidth = width - ScrollBar.trackWidth - iconWidth - 4;
        int fontHeight = font.getHeight();
        g.setFont(font);
        for (int row = scrollOffset; row < names.length && row < scrollOffset + visibleRows(); row++) {
            int top = y + (row - scrollOffset) * rowHeight;
            // Each row of a detail pair maps to the same item, so both are highlighted together.
            int item = row / rowsPerItem();
            g.setClip(x, top, width - ScrollBar.trackWidth, rowHeight);
            // The highlight colour shows whether the list has focus.
            if (item == selectedIndex && !readOnly && !(titled && (row == 0 || row == 2))) {
                g.setColor(selected ? 0xffcc00 : 0xcde3ff);
                g.fillRect(x, top, width - ScrollBar.trackWidth, rowHeight);
            }
            // -1 means no icon for the row.
            int icon = icons != null && row < icons.length ? icons[row] : -1;
            if (titled && row == 1) {
                icon = titleIcon;
            }
            if (icon >= 0 && iconWidth > 0) {
                g.setClip(x + 2, top + (rowHeight - 17) / 2, 17, 17);
                // The low 16 bits pick the frame: the sheet is shifted left by 17 pixels per frame
                // so the 17x17 clip shows just that one, e.g. 0x10003 draws frame 3 at offset -51
                // in blue.
                g.drawImage(MsnUtils.shadowImage, x + 2 - (icon & 0xffff) * 17, top + (rowHeight - 17) / 2,
                        Graphics.TOP | Graphics.LEFT);
            }
            int color = 0;
            // An explicit colour wins over the grey and blue flags.
            if (colors != null && row < colors.length && colors[row] != -1) {
                color = colors[row];
            } else if (icon >= 0 && (icon & 0x20000) != 0 || item < marked.length && (marked[item] || disabled[item])) {
                color = 0x7f7f7f;
            } else if (icon >= 0 && (icon & 0x10000) != 0) {
                color = 0x3681ff;
            }
            g.setColor(color);
            // The second row of a detail pair is indented 8 pixels under its heading row.
            int left = x + iconWidth + 2 + (detailMode && row % 2 == 1 ? 8 : 0);
            g.setClip(left, top, textWidth, rowHeight);
            drawText(g, names[row] == null ? "" : names[row], left, top + (rowHeight - fontHeight) / 2);
            // Values are drawn on the first row of each pair, right-aligned against the scroll-bar
            // track.
            if (showValues && values != null && detailMode && row % 2 == 0 && item < values.length) {
                int right = x + width - ScrollBar.trackWidth - 2;
                g.setClip(x, top, width, rowHeight);
                if (choiceCounts[item] == 2) {
                    // a check box, ticked for 1
                    g.drawRect(right - 11, top + (rowHeight - 11) / 2, 10, 10);
                    if (values[item] != 0) {
                        g.fillRect(right - 9, top + (rowHeight - 7) / 2, 7, 7);
                    }
                } else {
                    // Shown one-based: value 0 reads "< 1 >".
                    g.drawString("< " + (values[item] + 1) + " >", right, top + (rowHeight - fontHeight) / 2,
                            Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
        if (names.length > visibleRows()) {
            if (scrollBar == null) {
                scrollBar = new ScrollBar();
            }
            // Thumb size and position are percentages of all rows: 5 visible of 20 give 25, and an
            // offset of 10 gives 50.
            int size = 100 * visibleRows() / names.length;
            g.setClip(x + width - ScrollBar.trackWidth, y, ScrollBar.trackWidth, height);
            scrollBar.paintScrollBar(g, x + width - ScrollBar.trackWidth, y, height,
                    100 * scrollOffset / names.length, size);
        }
        restoreClip(g);
    }

    /**
     * Draws text in which each '\uffff' and the char after it stand for a 20x20 emoticon of
     * MsnUtils.emoticonImage (ChatController.decodeSymbols).
     */
    private void drawText(Graphics g, String s, int left, int top) {
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int start = 0;
        int p;
        while ((p = s.indexOf('\uffff', start)) >= 0 && p + 1 < s.length()) {
            g.drawSubstring(s, start, p - start, left, top, Graphics.TOP | Graphics.LEFT);
            left += font.substringWidth(s, start, p - start);
            // Only the low byte picks the emoticon.
            int code = s.charAt(p + 1) & 0xff;
            int iconTop = top + (font.getHeight() - 20) / 2;
            g.clipRect(left, iconTop, 20, 20);
            // With 8 columns, code 10 sits in column 2 of row 1, so the sheet is shifted by -40
            // and -20.
            g.drawImage(MsnUtils.emoticonImage, left - code % Constants.columns * 20, iconTop - code / Constants.columns * 20,
                    Graphics.TOP | Graphics.LEFT);
            // clipRect narrowed the clip to the icon; restoring it lets the following text draw.
            g.setClip(clipX, clipY, clipW, clipH);
            left += 20;
            // Skips the marker and its code char.
            start = p + 2;
        }
        g.drawString(s.substring(start), left, top, Graphics.TOP | Graphics.LEFT);
    }
}
