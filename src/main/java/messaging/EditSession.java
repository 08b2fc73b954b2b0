package messaging;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EditSession extends Widget {
    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    private boolean enabled = true;
    private int padding;
    private int width;
    private int contentWidth = 120;
    private int height;
    private boolean showBorder;
    private ScrollBar scrollBar;
    private ChatController controller;
    private int reserved = 0;
    private Font font;
    private int rowHeight;
    private int visibleRows;
    private int firstRow, lastRow;
    // Each entry is (row << 16) | (char index << 8) | smiley index
    private Vector lineImages, text;
    private int cursor = 0;
    private String downString = "";
    private int footerHeight = 0;
    // Each entry is (char index << 8) | smiley index
    private Vector inputImages = new Vector(1);
    private boolean downChar;
    private int lastDigit;
    private int composeTicks;
    private int tableIndex;
    private int charOffsets[];
    // The text charOffsets were computed for
    private String offsetsText;
    private int scrollX;
    private boolean simpleLayout = false;
    private int inputMode = 0;
    private char upperCharTable[][] = new char[][]{{' ', 48},
            {46, 49, 63, 33, 44, 58, 59, 45, 39, 34, 47, 40, 41, 43, 42, 61, 92, 64, 38, 37, 60, 62, 35, 36, 124, 91,
                    93, 123, 125, 94, '`', '~'},
            {65, 66, 67, 50}, {68, 69, 70, 51}, {71, 72, 73, 52}, {74, 75, 76, 53}, {77, 78, 79, 54},
            {80, 81, 82, 83, 55}, {84, 85, 86, 56}, {87, 88, 89, 90, 57}
    };
    private char[][] lowerCharTable = new char[][]{{' ', 48},
            {46, 49, 63, 33, 44, 58, 59, 45, 39, 34, 47, 40, 41, 43, 42, 61, 92, 64, 38, 37, 60, 62, 35, 36, 124, 91,
                    93, 123, 125, 94, '`', '~'},
            {97, 98, 99, 50}, {100, 101, 102, 51}, {103, 104, 105, 52}, {106, 107, 108, 53}, {109, 110, 111, 54},
            {112, 113, 114, 115, 55}, {116, 117, 118, 56}, {119, 120, 121, 122, 57}
    };
    private char[] digitTable = new char[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57};
    private Image emoticonImage;


    public EditSession(int width, int height, int rowHeight, Font font,
                       boolean hasFooter, ChatController controller, boolean flag,
                       boolean simpleLayout) {
        setBorderColor(16777215);
        this.padding = 2;
        this.width = width;
        this.contentWidth = width - ScrollBar.trackWidth - 2 + 1;
        this.font = font == null ? MsnUtils.defaultFont : font;
        this.footerHeight = hasFooter ? 20 : 0;
        int tmpHeight = height - footerHeight;
        tmpHeight = tmpHeight - 4;
        this.visibleRows = tmpHeight / rowHeight;
        this.rowHeight = rowHeight;
        this.showBorder = true;
        this.height = height;
        this.firstRow = -1;
        this.lastRow = -1;
        this.controller = controller;
        this.focusable = true;
        this.simpleLayout = simpleLayout;
        if (hasFooter) {
            tableIndex = 0;
            lastDigit = -1;
            downChar = false;
        }
    }

    public final void setFirstRow(int value) {
        firstRow = value;
    }

    public final void setLines(Vector lines, Vector images, boolean down) {
        if ((lines == null) || (images == null)) {
            return;
        }
        lineImages = images;
        text = lines;
        if (down) {
            lastRow = text.size() - 1;
            firstRow = (lastRow - visibleRows + 1);
            if (firstRow < 0) {
                firstRow = 0;
            }
        } else {
            if (firstRow < 0) {
                firstRow = 0;
            }
            lastRow = (firstRow + visibleRows - 1);
            if (lastRow >= text.size() - 1) {
                lastRow = text.size() - 1;
            }
        }
    }

    public final void setText(String content) {
        String[] tempLines;
        if (content == null) {
            return;
        }
        if ((tempLines = MsnUtils.wrapLines(MsnUtils.splitLines(content), font, contentWidth)) == null) {
            return;
        }
        text = new Vector(tempLines.length);
        for (int i = 0; i < tempLines.length; i++) {
            text.addElement(tempLines[i]);
        }
        lineImages = null;
        footerHeight = 0;
        lastRow = text.size() - 1;
        firstRow = (lastRow - visibleRows + 1);
        if (firstRow < 0) {
            firstRow = 0;
        }
    }

    // Recomputes the x offset of every caret position from the cursor onwards
    private void calculateCoords() {
        if (charOffsets != null && downString.length() + 1 == charOffsets.length && downString.equals(offsetsText)) {
            return;
        }
        int charX[];
        charX = new int[downString.length() + 1];
        charX[0] = 0;
        char chars[] = downString.toCharArray();
        for (int i = cursor; i < charX.length; i++) {
            int last = i - 1;
            int barWidth = 0;
            int subStart = 0;
            for (int imageIdx = 0; imageIdx <= last; imageIdx++) {
                if (chars[imageIdx] == '\uffff') {
                    barWidth += 20;
                    if (imageIdx != 0) {
                        barWidth += font
                                .charsWidth(chars, subStart, imageIdx - subStart);
                    }
                    subStart = imageIdx + 1;
                }
            }
            if (subStart <= last) {
                barWidth += font.charsWidth(chars, subStart, last - subStart + 1);
            }
            charX[i] = barWidth;
        }
        if (charOffsets != null) {
            System.arraycopy(charOffsets, 0, charX, 0, cursor);
        }
        charOffsets = new int[charX.length];
        System.arraycopy(charX, 0, charOffsets, 0, charX.length);
        offsetsText = downString;
        System.gc();
    }

    public final void setContent(String content, Vector images,
                                 int caretPos) {
        if (content == null || content.length() == 0 || images == null) {
            return;
        }
        if (footerHeight > 0) {
            inputImages = images;
            this.downString = content;
            this.cursor = 0;
            this.downChar = false;
            this.lastDigit = -1;
            this.scrollX = 0;
            calculateCoords();
            if (caretPos != 0) {
                while (caretPos-- > 0) {
                    cursor++;
                    scrollToCursor(1);
                }
            }
        }
    }

    public final int getHeight() {
        return height;
    }

    public final void paint(Graphics g) {
        if (height != canvas.getBodyHeight()) {
            height = canvas.getBodyHeight();
        }
        if (width != canvas.getWidth()) {
            width = canvas.getWidth();
        }
        g.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
        canvas.setRefreshInterval(200);
        int backColor = 16777215;
        g.setColor(backColor);
        g.fillRect(0, canvas.headerHeight, width, height);
        saveClip(g);
        Image imageToDraw;
        switch (controller.getScreenId()) {
            case 6:
                imageToDraw = MsnUtils.altFooterImage;
                break;
            default:
                imageToDraw = MsnUtils.footerImage;
                break;
        }
        g.drawImage(imageToDraw, width + x,
                canvas.getHeight() - g.getTranslateY() - MsnUtils.softkeyBarImage.getHeight(),
                Graphics.BOTTOM | Graphics.RIGHT);
        g.setClip(0, 0, width, height);
        g.setClip(x, y, width, height);
        int left = x;
        int lineStartY = y;
        int iconShown = 0;
        g.setClip(left, lineStartY, contentWidth, height + (showBorder ? 0 : 2));
        g.setColor(backColor);
        if (showBorder) {
            drawBorder(g, left, lineStartY, contentWidth, height);
        }
        lineStartY += 2;
        g.setFont(font);
        g.setColor(0);
        if ((text != null) && (text.size() != 0)) {
            if ((scrollBar == null) && (text.size() > visibleRows)) {
                scrollBar = new ScrollBar();
            }
            for (int textIdx = firstRow; textIdx < firstRow + visibleRows
                    && textIdx < text.size(); textIdx++) {
                g.setClip(left, lineStartY, contentWidth, rowHeight);
                int textY = lineStartY + (rowHeight - font.getHeight()) / 2;
                String line = (String) text.elementAt(textIdx);
                iconShown = 0;
                if (line.charAt(0) == '\u0001') {
                    g.setColor(0);
                    line = line.substring(1);
                } else if (line.charAt(0) == '\u0002') {
                    g.setColor(16711680);
                    line = line.substring(1);
                } else if (line.charAt(0) == '\u0003') {
                    g.setColor(0);
                    line = line.substring(1);
                    g.setClip(2, textY,
                            MsnUtils.highlightImage.getWidth(),
                            MsnUtils.highlightImage.getWidth());
                    g.drawImage(MsnUtils.highlightImage, 2, textY,
                            Graphics.TOP | Graphics.LEFT);
                    iconShown = 1;
                } else {
                    g.setColor(255);
                }
                int imgIndex = -1;
                if (lineImages != null) {
                    for (int i = 0; i < lineImages.size(); i++) {
                        int imageRow = ((Integer) lineImages.elementAt(i)).intValue() >> 16;
                        if (imageRow > textIdx) {
                            imgIndex = -1;
                            break;
                        }
                        if (imageRow == textIdx) {
                            imgIndex = i;
                            break;
                        }
                    }
                }
                int baseX = left + padding;
                int lastBar = 0;
                int barWidth = iconShown == 0 ? 0 : MsnUtils.highlightImage.getWidth() + 1;
                int glyphHeight = font.getHeight();
                int iconTextX = baseX + barWidth;
                while (imgIndex >= 0) {
                    int imageIdx = ((Integer) lineImages.elementAt(imgIndex)).intValue();
                    int imgRow = imageIdx >> 16;
                    int charPos = imageIdx >> 8 & 0xff;
                    int smiley = imageIdx & 0xff;
                    if (imgRow != textIdx) {
                        break;
                    }
                    if (iconShown != 0) {
                        charPos--;
                    }
                    String segment = "";
                    if (lastBar < charPos) {
                        segment = line.substring(lastBar, charPos);
                    }
                    g.setClip(baseX, textY, contentWidth, glyphHeight);
                    if (lastBar <= line.length()) {
                        if (iconShown == 0) {
                            g.drawSubstring(line, lastBar, charPos - lastBar, baseX, textY,
                                    Graphics.TOP | Graphics.LEFT);
                        } else if (lastBar < charPos) {
                            g.drawSubstring(line, lastBar, charPos - lastBar, iconTextX, textY,
                                    Graphics.TOP | Graphics.LEFT);
                        }
                    }
                    baseX += font.stringWidth(segment);
                    int smileyRow = smiley / Constants.columns;
                    int smileyCol = smiley % Constants.columns;
                    int imgY = lineStartY + (rowHeight - 20) / 2;
                    g.setClip(baseX + 3 + barWidth, imgY + 3, 17, 17);
                    g.drawImage(emoticonImage,
                            baseX + 1 - (smileyCol * 17 + smileyCol * 3) + barWidth,
                            imgY + 1 - (smileyRow * 17 + smileyRow * 3), 0);
                    lastBar = charPos + 1;
                    baseX += 20;
                    imgIndex++;
                    if (imgIndex >= lineImages.size()) {
                        imgIndex = -1;
                    }
                }
                if (lastBar != line.length()) {
                    if (simpleLayout) {
                        g.setClip(2, textY, contentWidth, font.getHeight());
                        g.drawSubstring(line, lastBar, line.length() - lastBar,
                                2, textY, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.setClip(baseX, textY, contentWidth, glyphHeight);
                        if (lastBar <= line.length()) {
                            if (iconShown != 0) {
                                g.drawSubstring(line, lastBar, line.length() - lastBar,
                                        iconTextX, textY, Graphics.TOP | Graphics.LEFT);
                                iconShown = 0;
                            } else {
                                g.drawSubstring(line, lastBar, line.length() - lastBar,
                                        baseX, textY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                lineStartY += rowHeight;
            }
            if ((scrollBar != null) && (text.size() > visibleRows)) {
                int thumbSize = (int) (100 / (text.size() - visibleRows + 1) + 0.5);
                int thumbPos = firstRow * thumbSize;
                if (text.size() - 1 == lastRow) {
                    thumbPos = 100 - thumbSize;
                }
                g.setClip(x + contentWidth + 1, y, width - x, height - footerHeight);
                scrollBar.paintScrollBar(g, x + contentWidth + 3, y,
                        height - footerHeight, thumbPos, thumbSize);
            }
        }
        int backX = x + padding;
        int backY = y + height - footerHeight;
        g.setFont(font);
        g.setColor(255);
        g.setClip(x, y, width, height);

        if ((footerHeight != 0) && (downString != null)) {
            g.drawLine(backX, backY - 1, width, backY - 1);
            if (!enabled) {
                g.setColor(12632256);
                g.fillRect(backX, backY, width, footerHeight - 1);
            }
            g.drawLine(backX, backY + footerHeight - 1, width, backY + footerHeight - 1);

            int offsetX = -scrollX;
            int subStart = 0;
            int imageNo = 0;
            int baseX = left + padding;
            int baseY = backY + (footerHeight - font.getHeight()) / 2;
            int imgY = backY + (footerHeight - 20) / 2 - 2;
            int glyphHeight = font.getHeight();
            for (int imageIdx; (imageIdx = downString.indexOf('\uffff', subStart)) != -1;
                 subStart = imageIdx + 1) {
                g.setClip(baseX, baseY, width, glyphHeight);
                g.drawSubstring(downString, subStart, imageIdx - subStart, baseX + offsetX,
                        baseY, Graphics.TOP | Graphics.LEFT);
                offsetX += font.substringWidth(downString, subStart,
                        imageIdx - subStart);
                int smiley = ((Integer) inputImages.elementAt(imageNo)).intValue() & 0xff;
                int smileyRow = smiley / Constants.columns;
                int smileyCol = smiley % Constants.columns;
                g.setClip(baseX + offsetX + 3, imgY + 3, 17, 17);
                g.drawImage(emoticonImage,
                        baseX + 1 + offsetX - (smileyCol * 17 + smileyCol * 3),
                        imgY + 1 - (smileyRow * 17 + smileyRow * 3), 0);
                imageNo++;
                offsetX += 20;
            }
            if (subStart != downString.length()) {
                g.setClip(baseX, baseY, width, glyphHeight);
                int length = downString.length();
                g.drawSubstring(downString, subStart, length - subStart,
                        baseX + offsetX, baseY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, backY, width, footerHeight);
        if (downChar) {
            // A pending multi-tap character is committed after a few frames
            if (++composeTicks > 6) {
                downChar = false;
                lastDigit = -1;
                composeTicks = 0;
                handleKey(-4);
            }
        } else if (canvas.ticks % 6 < 3) {
            int cursorX = left + padding;
            g.setColor(16711680);
            if (enabled) {
                g.fillRect(cursorX + (charOffsets == null ? 0 : charOffsets[cursor]) - scrollX - 1,
                        backY + 1, 1, footerHeight - 1);
            }
        }

        restoreClip(g);
    }

    public final void handleKey(int keyCode) {
        if (keyCode != 6 && keyCode != -2 && keyCode != 1 && keyCode != -1 && !enabled) {
            return;
        }
        if (keyCode == 6 || keyCode == -2) {
            if (text != null && text.size() > 0 && lastRow < text.size() - 1) {
                if (lastRow <= text.size() - 2) {
                    firstRow++;
                    lastRow++;
                    controller.setFirstRow(firstRow);
                    if (lastRow == text.size() - 1) {
                        controller.processCommand(MsnUtils.combineCodePoint('\u00d8', (byte) 0), 0);
                    }
                }
                requestRepaint();
                return;
            }
            controller.processCommand(MsnUtils.combineCodePoint('\u00d8', (byte) 0), 0);
            return;
        }
        if (keyCode == 1 || keyCode == -1) {
            if (text != null && text.size() > 0 && firstRow > 0) {
                firstRow--;
                lastRow--;
                controller.setFirstRow(firstRow);
                requestRepaint();
            }
            return;
        }
        if (keyCode == 2 || keyCode == -3) {
            downChar = false;
            lastDigit = -1;
            if (--cursor < 0) {
                cursor = 0;
                return;
            }
            scrollToCursor(-1);
            return;
        }
        if (keyCode == 5 || keyCode == -4) {
            downChar = false;
            lastDigit = -1;
            if (++cursor > downString.length()) {
                cursor = downString.length();
                return;
            }
            calculateCoords();
            scrollToCursor(1);
            return;
        }
        switch (keyCode) {
            case 42: {
                inputMode++;
                if (inputMode > 3) {
                    inputMode = 0;
                }
                String modeName;
                switch (inputMode) {
                    case 1:
                        modeName = "abc";
                        break;
                    case 2:
                        modeName = "ABC";
                        break;
                    case 3:
                        modeName = "123";
                        break;
                    default:
                        modeName = "Abc";
                        break;
                }
                canvas.showInputMode(true, modeName);
                return;
            }
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                if (footerHeight != 0) {
                    StringBuffer buffer = new StringBuffer(downString);
                    int digit = keyCode - 48;
                    // In 123 mode every press adds a digit, so the pending one is committed first
                    if (digit != lastDigit || inputMode == 3) {
                        if (downString.length() >= 256) {
                            break;
                        }
                        if (downChar) {
                            handleKey(-4);
                        }
                        downChar = false;
                        lastDigit = digit;
                    }
                    if (downChar) {
                        // Same key pressed again: cycle through the characters on it
                        switch (inputMode) {
                            case 1:
                                if (++tableIndex >= lowerCharTable[digit].length) {
                                    tableIndex = 0;
                                }
                                buffer.setCharAt(cursor, lowerCharTable[digit][tableIndex]);
                                break;
                            case 2:
                                if (++tableIndex >= upperCharTable[digit].length) {
                                    tableIndex = 0;
                                }
                                buffer.setCharAt(cursor, upperCharTable[digit][tableIndex]);
                                break;
                            case 3:
                                buffer.setCharAt(cursor, digitTable[digit]);
                                cursor++;
                                calculateCoords();
                                scrollToCursor(1);
                                downChar = false;
                                break;
                            default:
                                if (cursor == 0) {
                                    if (++tableIndex >= upperCharTable[digit].length) {
                                        tableIndex = 0;
                                    }
                                    buffer.setCharAt(cursor, upperCharTable[digit][tableIndex]);
                                    break;
                                }
                                if (++tableIndex >= lowerCharTable[digit].length) {
                                    tableIndex = 0;
                                }
                                buffer.setCharAt(cursor, lowerCharTable[digit][tableIndex]);
                                break;
                        }
                        downString = buffer.toString();
                    } else {
                        tableIndex = 0;
                        switch (inputMode) {
                            case 1:
                                buffer.insert(cursor, lowerCharTable[digit][tableIndex]);
                                break;
                            case 2:
                                buffer.insert(cursor, upperCharTable[digit][tableIndex]);
                                break;
                            case 3:
                                buffer.insert(cursor, digitTable[digit]);
                                break;
                            default:
                                if (cursor != 0 && downString.trim().length() != 0) {
                                    buffer.insert(cursor, lowerCharTable[digit][tableIndex]);
                                    break;
                                }
                                buffer.insert(cursor, upperCharTable[digit][tableIndex]);
                                break;
                        }
                        downString = buffer.toString();
                        downChar = true;
                        controller.processCommand(MsnUtils.combineCodePoint('m', (byte) 0), 0);
                    }
                    composeTicks = 0;
                }
                break;
            case 888:
                if (controller != null) {
                    controller.processCommand(MsnUtils.combineCodePoint('H', (byte) 0), 0);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void scrollToCursor(int dir) {
        if (dir == 0) return;
        int subX = charOffsets[cursor] - scrollX;
        if (dir > 0) {
            int rightX = charOffsets[charOffsets.length - 1] - scrollX;
            if ((subX > (width - 20 - 6))
                    && (rightX > (width - 6))) {
                scrollX += charOffsets[cursor] -
                        charOffsets[cursor - 1];
                return;
            }
        } else {
            if (subX < 20) {
                scrollX -= charOffsets[cursor + 1] -
                        charOffsets[cursor];
                if (scrollX < 0) {
                    scrollX = 0;
                }
            }
        }
    }

    public final void setActive(boolean setting) {
        showBorder = false;
    }

    public final void layout() {
    }

    public final void deleteChar() {
        commitPendingChar();
        if (footerHeight <= 0 || downString == null
                || downString.length() == 0 || cursor <= 0 || cursor > downString.length())
            return;

        char c;
        c = downString.charAt(--cursor);
        if (c == '\uffff') {
            for (int i = 0; i < inputImages.size(); i++) {
                int imageIdx;
                imageIdx = ((Integer) inputImages.elementAt(i)).intValue();
                if ((imageIdx >> 8 & 0xff) == cursor) {
                    inputImages.removeElementAt(i);
                    break;
                }
            }
        }
        StringBuffer buffer;
        buffer = new StringBuffer(downString);
        buffer.deleteCharAt(cursor);
        downString = buffer.toString();
        scrollX -= c == '\uffff' ? 20
                : font.charWidth(c);
        if (scrollX < 0) {
            scrollX = 0;
        }
    }

    public final void clear() {
        cursor = 0;
        downChar = false;
        lastDigit = -1;
        downString = "";
        inputImages = new Vector(0);
        charOffsets = new int[downString.length() + 1];
        scrollX = 0;
    }

    public final String getText() {
        return downString;
    }

    public final Vector getImageIndices() {
        int prev, imageIdx, i;
        prev = 0;
        i = 0;
        while ((imageIdx = downString.indexOf('\uffff', prev)) != -1) {
            if (i >= inputImages.size()) {
                break;
            }
            int indexWithImage;
            indexWithImage = ((Integer) inputImages.elementAt(i)).intValue();
            if ((indexWithImage >> 8 & 0xff) != imageIdx) {
                indexWithImage = indexWithImage & ~0xff00 | imageIdx << 8;
                inputImages.setElementAt(new Integer(indexWithImage), i);
            }
            prev = imageIdx + 1;
            i++;
        }
        return inputImages;
    }

    public final int getCursorPos() {
        return cursor;
    }

    public final void commitPendingChar() {
        if (downChar) handleKey(-4);
        downChar = false;
    }

    public final void setEmoticonImage(Image img) {
        emoticonImage = img;
    }

    public final int getTextLength() {
        if (downString == null) {
            return 0;
        }
        return downString.length();
    }

    public final void scrollToTop() {
        lastRow = visibleRows - 1;
        firstRow = 0;
    }

    public final boolean isAtEnd() {
        if (firstRow + visibleRows >= text.size() - 1) {
            return true;
        }
        return false;
    }

}
