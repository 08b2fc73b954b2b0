/*
 * Draws a column of three selectable options, each row showing a sprite frame and a label, and
 * turns key presses into ChatController commands. Selection works like radio buttons: selectOption
 * clears every checked flag and checks one, and the navigation keys move selectedOption and then
 * call selectOption. createIcons, run from the constructor, prebuilds the button images and the
 * text width that paint uses. paint draws the rows in turn, scrolling the selected label when it
 * is too wide and truncating the others.
 */
package messaging;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionRow extends Widget
{
    private int selectedOption;
    private int width;
    private int height;
    private boolean showIcons;
    private int iconOverride;
    private byte optionCount;
    private byte[] checkedFlags;
    private byte[] dirtyFlags;
    private String[] labels;
    private Image[] icons;
    private ChatCanvas viewport;
    private ChatController actionHandler;
    private boolean wrapAround;
    private Font font;
    private int textWidth;
    private int cachedTextWidth;
    private static int iconHeight;
    /**
     * paint indexes this by row kind and checked state: 0 for the first row, 2 for later rows,
     * plus 1 when checked.
     */
    private static final int[] iconIndexes = new int[4];


    public final int getSelectedOption()
    {
        return selectedOption;
    }

    /**
     * Returns -1 past the last option, otherwise 1 if checked and 0 if not.
     */
    public final int getCheckedState(byte idx)
    {
        if (idx >= optionCount)
            return -1;
        return checkedFlags[idx];
    }

    public final void selectOption(byte idx)
    {
        if (idx >= optionCount)
            return;

        for (int i = 0; i < optionCount; i++)
            checkedFlags[i] = 0;

        checkedFlags[idx] = 1;
        selectOptionInternal(idx);
    }

    /**
     * x and y are not used; the label is replaced, marked dirty and unchecked.
     */
    public final void setLabel(byte index, byte x, byte y, String label)
    {
        if (index >= optionCount)
            return;
        checkedFlags[index] = 0;
        dirtyFlags[index] = 1;
        labels[index] = label;
    }

    /**
     * Counts paint calls on the selected row for scroll; handleKey resets it so the label restarts
     * from its beginning after each key.
     */
    private int scrollCounter = 0;

    /**
     * Fixes three options, the checkbox column on and wrapping off, regardless of the optionCount,
     * showIcons and wrapAround arguments.
     */
    public OptionRow(int width, int height, ChatCanvas viewport, byte optionCount, ChatController actionHandler, boolean wrapAround, int iconOverride, boolean showIcons)
    {
        setBorderColor(16777215);
        this.width = width;
        this.height = height;
        this.focusable = true;
        this.viewport = viewport;
        this.optionCount = 3;
        this.iconOverride = iconOverride;
        this.showIcons = true;
        checkedFlags = new byte[3];
        dirtyFlags = new byte[3];
        labels = new String[3];
        this.actionHandler = actionHandler;
        this.wrapAround = false;
        this.font = Font.getFont(64, 0, 8);

        for (int i = 0; i < 3; i++) {
            this.labels[i] = "";
        }
        createIcons();
    }

    public final void layout()
    {
        font = null;
        icons = null;
    }

    public final int getHeight() {
        return height;
    }

    protected final void handleKey(int keyCode)
    {
        scrollCounter = 0;
        switch (keyCode)
        {
        default:
            break;
        // With wrapping off, -2 steps from option 2 back to 0 and -1 steps from 0 to 2.
        case -2:
            selectedOption += 1;
            if (wrapAround) {
                if (selectedOption >= optionCount)
                    selectedOption = -1;
            }
            else if (selectedOption >= optionCount) {
                selectedOption = 0;
            }

            selectOption((byte) selectedOption);
            break;

        case -1:
            selectedOption -= 1;

            if (wrapAround) {
                if (selectedOption < -1)
                    selectedOption = (optionCount - 1);
            }
            else if (selectedOption < 0) {
                selectedOption = (optionCount - 1);
            }

            selectOption((byte) selectedOption);
            break;

        // Confirms the current option and sends the 'J' command with its index.
        case -5:
            selectOption((byte) selectedOption);
            keyCode = MsnUtils.combineCodePoint('J', (byte) 0);
            actionHandler.processCommand(keyCode, selectedOption);
            break;

        // Key code 35 is '#'; it sends the 'c' command when a handler is set.
        case 35:
            if (actionHandler != null) {
                keyCode = MsnUtils.combineCodePoint('c', (byte) 0);
                actionHandler.processCommand(keyCode, 0);
            }
            break;
        }
    }

    public final void paint(Graphics g)
    {
        int initialOffsetX = g.getTranslateX();
        int initialOffsetY = g.getTranslateY();

        g.setColor(16777215);

        g.fillRect(0, canvas.headerHeight, width, height);

        Image icon = MsnUtils.iconImage;

        g.drawImage(icon, width, canvas.getHeight() - initialOffsetY - MsnUtils.softkeyBarImage.getHeight(), 32 | 8);

        int lineHeight = g.getFont().getHeight();

        g.translate(x + 2, y + 5);
        for (byte i = 0; i < optionCount; i = (byte) (i + 1)) {
            int offset = 0;
            // iconOverride -1 picks the frame from iconIndexes by row and checked state; any other
            // value is used as the frame for every row.
            if (iconOverride == -1) {
                offset = i == 0 ? 0 : 2;
                if (checkedFlags[i] != 0)
                    offset++;
                offset = iconIndexes[offset];
            } else {
                offset = iconOverride;
            }

            // The checkbox takes x 2 to 18, so the option sprite moves to x 19 when it is shown.
            int xOffset = showIcons ? 19 : 2;

            // A 17-pixel clip, centred vertically in the row, shows one frame of shadowImage,
            // shifted left by frame number times 17.
            g.setClip(xOffset + 0, (iconHeight - 17) / 2, 17, 17);
            g.drawImage(MsnUtils.shadowImage, xOffset - offset * 17, (iconHeight - 17) / 2, 16 | 4);

            g.setClip(xOffset, 0, textWidth - 10, iconHeight);
            g.setColor(selectedOption == i ? 16711680 : 0);
            int xl = xOffset + 17;

            Font lblFont = g.getFont();
            int xPos = lblFont.stringWidth(labels[i]);
            String printStr = null;

            // A label at least as wide as the space right of the sprite scrolls when selected and
            // is cut by truncateText otherwise.
            if ((selectedOption == i) && (xPos >= width - xl))
            {
                printStr = scroll(i);
            }
            else {
                if (xPos >= width - xl)
                {
                    printStr = MsnUtils.truncateText(labels[i], lblFont, null, width - xl);
                }

            }

            g.setClip(0, 0, width, height);

            g.drawString(printStr != null ? printStr : labels[i], xl, (iconHeight - lineHeight) / 2, 16 | 4);

            if (showIcons) {
                g.setClip(2, (iconHeight - 17) / 2, 17, 17);
                // The strip's frames at x 204 and 221 (frames 12 and 13) are the checked and
                // unchecked box.
                g.drawImage(MsnUtils.shadowImage, 2 - (checkedFlags[i] != 0 ? 204 : 221), (iconHeight - 17) / 2, 16 | 4);
            }

            // Moves down one row height plus a 2-pixel gap and resets the clip to the viewport
            // body for the next row.
            g.translate(0, iconHeight + 2);
            g.setClip(0, 0, viewport.getWidth(), viewport.getBodyHeight());
        }

        g.translate(initialOffsetX - g.getTranslateX(), initialOffsetY - g.getTranslateY());

        int iconsIdx = 0;

        // The 100-pixel footer button is centred horizontally below the three rows.
        g.translate((width - 100) / 2, 3 * (iconHeight + 2));

        if (wrapAround) {
            // Image 5 shows the button selected when selectedOption is -1, image 4 otherwise; its
            // label width is measured once and cached.
            iconsIdx = -1 == selectedOption ? 5 : 4;

            g.drawImage(icons[iconsIdx], 0, 0, 16 | 4);

            if (cachedTextWidth == 0) {
                cachedTextWidth = g.getFont().stringWidth(LocalizedStrings.uiLabels[104]);
            }

            g.setColor(0);
            g.drawString(LocalizedStrings.uiLabels[104], (100 - cachedTextWidth) / 2, (iconHeight - lineHeight) / 2, 16 | 4);
        }

        g.translate(initialOffsetX - g.getTranslateX(), initialOffsetY - g.getTranslateY());

        g.setClip(x, y, viewport.getWidth(), viewport.getBodyHeight());
        g.setColor(0);
        g.setFont(font);
    }

    /**
     * Button image i is cut from frame i+2 of arrowImage, a strip of 19-pixel frames: its left 9
     * pixels form the left cap, pixels 10 to 18 the right cap, and the column at pixel 9 is
     * repeated w - 18 times between them. For example, image 4 is 100 pixels wide, uses the frame
     * at x 114 and repeats its middle column 82 times. Images 0 to 3 span the widget width less 4;
     * 4 and 5 are 100 wide.
     */
    private void createIcons() {
        if (MsnUtils.arrowImage == null)
            return;
        icons = new Image[6];
        // Static, so every OptionRow shares the row height from the last arrowImage read.
        iconHeight = MsnUtils.arrowImage.getHeight();

        for (int i = 0; i < icons.length; i++) {
            int w = 0;
            if (i < 4)
            {
                w = width - 4;

                textWidth = w - 18;
            }
            else
            {
                w = 100;
            }

            int h = iconHeight;
            try
            {
                icons[i] = Image.createImage(w, h);
            } catch (Exception e) {
                e.getMessage();
            }
            Graphics g = icons[i].getGraphics();

            g.setClip(0, 0, 9, iconHeight);
            g.setColor(15987699);
            g.fillRect(0, 0, icons[i].getWidth(), icons[i].getHeight());

            g.drawImage(MsnUtils.arrowImage, -19 * (i + 2), 0, 16 | 4);

            g.translate(w - 9, 0);

            g.setClip(0, 0, 9, iconHeight);
            g.setColor(15987699);
            g.fillRect(0, 0, icons[i].getWidth(), icons[i].getHeight());

            g.drawImage(MsnUtils.arrowImage, -10 - 19 * (i + 2), 0, 16 | 4);

            g.translate(-(w - 9), 0);

            g.translate(8, 0);
            int wt = w - 18;

            for (int j = 0; j < wt; j++) {
                g.translate(1, 0);
                g.setClip(0, 0, 1, iconHeight);
                g.drawImage(MsnUtils.arrowImage, -9 - 19 * (i + 2), 0, 16 | 4);
            }
        }
    }

    /**
     * The start index stays 0 for the first scrollGap calls, then drops one character per call;
     * once the counter passes length plus scrollGap it restarts. For example, with a gap of 3 and
     * 10 characters, calls 1 to 3 show the whole label, call 4 starts at index 1, and call 13
     * gives an empty string.
     */
    private String scroll(int option)
    {
        if (scrollCounter++ >= labels[option].length() + Constants.scrollGap) {
            scrollCounter = 0;
        }
        int startIndex = scrollCounter - Constants.scrollGap;
        if (startIndex < 0) startIndex = 0;
        return labels[option].substring(startIndex);
    }

    private void selectOptionInternal(int option)
    {
        selectedOption = option;
    }

    public final int getOptionIndex()
    {
        return selectedOption;
    }

    public final int getCurrentOption()
    {
        return selectedOption;
    }

    public final int isFirstOption()
    {
        int result = 0;
        switch (selectedOption) {
        case 0:
            result = 1;
        }return result;
    }
}
