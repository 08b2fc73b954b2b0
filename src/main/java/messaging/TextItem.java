/*
 * Shows a bordered block of text inside a ScrollableList, either as wrapped multi-line text or as
 * a checkbox with a label, and lets the user page through it and edit it. appendText splits the
 * caption into lines, swaps each recognised emoticon keyword for a single 0xffff marker plus a
 * packed icon code, word-wraps the result to the text width, and stores it as a TextLine in items
 * while updating lineCount and the item's height. paint walks those stored lines from pageOffset
 * onward, drawing text runs and 20-pixel icon cells from image, and draws borders that mark
 * whether more pages exist. handleKey moves pageOffset one line at a time, toggles the checkbox,
 * or opens a TextEditor. commandAction takes the edited string back, rebuilds the lines and
 * restacks every TextItem on the screen below this one.
 */
package messaging;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

//Text menu item
public final class TextItem extends Widget implements CommandListener{
    /**
     * Type codes. updateLayout, calcTextWidth, paint and handleKey each take the checkbox branch
     * when type equals TYPE_CHECKBOX.
     */
    public static final byte TYPE_TEXT = 1;
    public static final byte TYPE_CHECKBOX = 0;

    /**
     * Maximum input length handed to the TextEditor when handleKey first creates it.
     */
    private int maxInput = 127;

    private String label;
    private Font font = MsnUtils.defaultFont;
    private int width, height;
    private int textX, textY;
    private int textWidth;
    private int innerHeight;
    private byte alignment;

    private boolean checked = false;

    private Image image;

    private boolean editable = true;

    private boolean autoSize = false;

    private byte type = TYPE_TEXT;

    private boolean focused = false;
    private boolean highlighted = false;
    private boolean hasText = false;
    private boolean singleLine = false;
    private boolean visible = true;

    /**
     * Index of the first wrapped line that paint draws, counted across all TextLines in items. It
     * moves one line per key press, not one page.
     */
    private int pageOffset = 0;
    /**
     * Total number of wrapped lines appended so far. appendText adds to it, and commandAction sets
     * it back to zero before rebuilding.
     */
    private int lineCount = 0;
    /**
     * Number of 20-pixel lines that fit in innerHeight. hasNextPage sets it to 1 when it is zero,
     * so that it never divides by zero.
     */
    private int linesPerPage = 0;

    private String text = null;

    /**
     * TextLine entries, one for each appendText call that produced lines. paint reads them in
     * order and treats their lines as one continuous sequence.
     */
    private Vector items;

    private ScrollableList screen;

    private TextEditor editor;

    /**
     * Parallel static tables shared with ChatController. Index k pairs the keyword string
     * keywords[k] with its icon code keywordCodes[k], and lookupCode depends on that pairing.
     */
    private static String[] keywords = ChatController.emoticons;
    private static byte[] keywordCodes = ChatController.emoticonIcons;

    /**
     * Marquee position for a selected single-line item that is too wide to fit. paint advances it
     * once per repaint, and setScrolling and commandAction reset it to zero.
     */
    private int scrollOffset = 0;

    private int reserved = 0;

    public final void clearFocus(boolean b){
        focused = false;
    }

    public final void setHighlighted(boolean b){
        highlighted = true;
    }

    public final void enableText(boolean b){
        hasText = true;
    }

    public final void enableEditing(boolean b){
        editable = true;
    }

    /**
     * Resets the marquee to the start whenever the selection state actually changes, so that a
     * newly selected line always scrolls from its beginning.
     */
    public final void setScrolling(boolean b){
        if(selected != b)
            scrollOffset = 0;

        selected = b;
    }

    public final void setImage(Image i){
        image = i;
    }

    public final void setSingleLine(boolean b){
        singleLine = true;
    }

    /**
     * Stores the position and size, then computes the text origin, text width and inner height
     * through updateLayout. Only after that can linesPerPage be derived from innerHeight.
     */
    public TextItem(ScrollableList screen,
                        int x, int y, int width, int height,
                        String label, Font font,
                        byte alignment,
                        boolean b,
                        byte type){
        this.x = x;
        this.y = y;

        this.screen = screen;
        this.width = width;
        this.height = height;

        autoSize = true;

        this.type = TYPE_TEXT;

        items = new Vector(3);

        updateLayout();

        if(innerHeight == 0)
            innerHeight = 20;
        // Each text row is 20 pixels tall. An inner height of 60 gives 3 lines per page, and the
        // minimum inner height of 20 gives 1.
        linesPerPage = innerHeight / 20;

        this.label = label;
        this.alignment = 2;
        this.font = font;

        focusable = true;
    } //TextItem

    /**
     * Both branches require the span's end to be at or below the item's bottom edge. For example,
     * with y 40 and height 24, sy 10 and h 60 gives 70 >= 64, so the result is true.
     */
    public final boolean intersectsSpan(int sy, int h){
        if((sy <= this.y && sy + h >= this.y + height)
                || (sy > this.y && (sy + h >= this.y + height)))
            return true;
        return false;
    }

    /**
     * True when sy lies strictly below the item's top and the part of the item from sy down to its
     * bottom is at least h tall. For example, with y 40 and height 24, sy 50 leaves 14 pixels, so
     * h 10 passes and h 20 fails.
     */
    public final boolean fitsRange(int sy, int h){
        if(sy > this.y && ((height - (sy - this.y)) >= h))
            return true;
        return false;
    }

    /**
     * True only when the given rectangle fully encloses this item's bounds on all four sides.
     */
    public final boolean containsRect(int rx, int ry, int rw, int rh){
        if(rx <= this.x && ry <= this.y &&
                (rx + rw >= this.x + width) &&
                (ry + rh >= this.y + height))
            return true;
        return false;
    }

    public final void setBounds(int x, int y, int w, int h){
        this.x = x;
        this.y = y;
        width = w;
        height = h;

        updateLayout();

        // Recomputed here because updateLayout has just derived a new innerHeight from the new
        // height.
        linesPerPage = innerHeight / 20;
    }

    /**
     * Stores an empty string in place of null, so getText returns null only before setText or
     * after commandAction clears the text and before it sets it again.
     */
    public final void setText(String t){
        if(t == null)
            t = "";
        text = t;
    }

    public final String getText(){
        return text;
    }

    /**
     * Turns a caption into wrapped display lines and stores them as one TextLine. The lefthand
     * path keeps every line break in the caption. The other path runs only when hasText is set and
     * treats the whole caption as one line, which is shortened with "..." to the item width unless
     * the item is single-line. Afterwards the height is recalculated and the layout is refreshed.
     * The method always returns true.
     */
    public final boolean appendText(String caption, int maxWidth, Font font,
                               int color, boolean lefthand,
                               boolean advance){
        if(caption == null)
            caption = "";
        Vector lines = new Vector();
        Vector codes = new Vector();

        // Keyword replacement in layoutText runs only when both emoticon tables exist. Otherwise
        // the lines are wrapped as plain text.
        if(lefthand){
            String[] parts;
            parts = splitLines(caption);

            if(keywords != null && keywordCodes != null){
                layoutText(parts, true,
                           textWidth,
                           font, lines,
                           codes);
            }else{
                layoutText(parts, false,
                           textWidth,
                           font, lines,
                           codes);
            }

            lineCount += lines.size();

            items.addElement(new TextLine(this,
                                          lines, codes, font,
                                          color, lefthand,
                                          true)
                             );
        }else{
            // When hasText is false and lefthand is false, nothing is appended, but the height and
            // bounds below are still refreshed.
            if(hasText){

                String[] parts;

                parts = new String[1];
                // In single-line mode the full caption is kept so that paint can scroll it
                // sideways. Otherwise it is cut here to fit the item width.
                parts[0] = ((singleLine)?caption:
                        truncateText(caption,
                                MsnUtils.defaultFont,
                                null, width));

                layoutText(parts, true,
                           textWidth,
                           font, lines,
                           codes);

                lineCount += lines.size();

                items.addElement(new TextLine(this,
                                              lines, codes, font,
                                              color, lefthand,
                                              true));
            }
        }

        // The height is 4 pixels of border and margin plus 20 per line. For example, 3 lines give
        // 4 + 60 = 64.
        if(autoSize)
            height = (2      //inner margins
                                + 1
                                + 1
                                + lineCount * 20);

        // This floor means a single line gives 24 rather than the 4 + 20 the formula already
        // yields, and zero lines also give 24.
        if(height < 24)
            height = 24;

        // Calling setBounds recomputes innerHeight and linesPerPage from the new height. For
        // example, a height of 64 gives an inner height of 60 and 3 lines per page.
        setBounds(x, y, width, height);

        return true;
    } //appendText

    public final int getHeight(){
        return height;
    }

    public final int getItemWidth(){
        return width;
    }

    /**
     * Derives the text origin and the usable text area from the bounds. A checkbox shifts the text
     * right by 27 pixels, which is a 2-pixel border, the 20-pixel check area and a 5-pixel label
     * margin. Text items start 2 pixels in.
     */
    private void updateLayout(){
        if(type == TYPE_CHECKBOX){
            textX = x + 1 + 1        //left device border
                + 20                 //check area
                + 5;                 //label margin
            textY = y + 1 + 1;       //top device border
            textWidth = calcTextWidth();
            innerHeight = calcInnerHeight();
        }else{
            textX = x + 1 + 1;
            textY = y + 1 + 1;     //top device border
            textWidth = calcTextWidth();
            innerHeight = calcInnerHeight();
        }
    } //updateLayout

    /**
     * Subtracts 2 pixels top and 2 pixels bottom, with a minimum of 20. A height of 24 gives 20,
     * and a height of 10 also gives 20.
     */
    private int calcInnerHeight(){
        return ((height - 2 - 2) < 20)?20:(height - 2 - 2);
    } //calcInnerHeight

    /**
     * Subtracts 4 pixels of border, and 25 more for a checkbox, with a minimum of 0. A width of
     * 100 gives 96 for text and 71 for a checkbox.
     */
    private int calcTextWidth(){
        int w = width                      //device width
            - 2                                   //left device margin
            - 2                                   //right device margin
            - ((type == TYPE_CHECKBOX)?        //check area
                       (20 +
                        5)                        //label left margin
                       :0);
        return (w < 0)?0:w;
    } //calcTextWidth

    /**
     * Empties and drops the line list so that its strings can be garbage-collected.
     */
    public final void layout(){
        //Prepare for gc
        items.removeAllElements();
        items = null;
    }

    /**
     * Draws the optional highlight, then the check image or label, then the visible wrapped lines,
     * then the focus border. The clip is saved at the start and restored both on normal exit and
     * when an exception is caught.
     */
    public final void paint(Graphics g){
        try{
        if(!visible)
            return;

        int offset = 0;

        // When focused, text is shifted down by half the space the font leaves within the item
        // height.
        if(focused)
            offset = (height - font.getHeight()) / 2;

        int tx = textX, ty = textY;

        // A running index over all wrapped lines of all TextLines. It is compared with pageOffset
        // and getLastVisibleIndex to pick which lines to draw.
        int currLine = -1;

        saveClip(g);

        // Fills the whole row from x = 0 to x + width + x, so the highlight also covers a margin
        // equal to x on the right.
        if(highlighted && selected){
            g.setColor(0xffcc00);
            g.setClip(0,
                      y,
                      x + width + x,
                      height);
            g.fillRect(0,
                       y,
                       x + width + x,
                       height);
        }

        g.setColor(0xffffff);

        // The check image is a 17-pixel-wide cell cut from a strip. Checked uses cell 8 (source x
        // 136) and unchecked uses cell 7 (source x 119).
        if(type == TYPE_CHECKBOX && MsnUtils.shadowImage != null){
            MsnUtils.drawImageRegion(g,
                                 MsnUtils.shadowImage,
                                 17 * ((checked)?8:7),
                                 0,
                                 17, 17,
                                 0,
                                 x + 1 + 1,
                                 textY + (offset << 1),
                                 Graphics.TOP | Graphics.LEFT);
        }else{
            if(label != null){
                g.setFont(font);
                g.setColor(0x000000);
                // With alignment 2 the label ends at x, anchored at its top. Otherwise it starts
                // at x, anchored at its bottom, so it sits above y.
                if(2 == alignment)
                    g.drawString(label, x,
                                 y + offset,
                                 Graphics.RIGHT | Graphics.TOP);
                else
                    g.drawString(label, x,
                                 y + offset,
                                 Graphics.LEFT | Graphics.BOTTOM);
            }
        }

        // Each TextLine supplies its own font and colour. Highlighting overrides the colour with
        // black.
        for(int l = 0; l < items.size(); l++){
            //Loop through all lines
            TextLine item = (TextLine) items.elementAt(l);

            g.setFont(item.font);
            g.setColor(item.color);

            if(highlighted)
                g.setColor(0x000000);

            int codeIndex = 0;

            for(int k = 0; k < item.lines.size(); k++){
                currLine++;

                // Lines scrolled off above the current page are counted but not drawn.
                if(currLine < pageOffset)
                    continue;

                // Stops at the last line of the current page.
                if(getLastVisibleIndex() < currLine)
                    break;

                int p = 0;

                String str;
                int q = 0;
                str = (String) item.lines.elementAt(k);
                // Every 0xffff in a stored line stands for one icon. Its codes are read in order
                // through codeIndex, which starts again at zero for each TextLine.
                if(-1 != (q = str.indexOf(0xffff))){
                    int start = 0;
                    while(q != -1){
                        String word = str.substring(start, q);
                        g.drawString(word, tx + p, ty + offset,
                                     Graphics.TOP | Graphics.LEFT);
                        if(word.compareTo("") != 0)
                            p += item.font.stringWidth(word);
                        // The low 8 bits of a packed code hold the icon number. The higher bits
                        // hold the column and line positions set by layoutText, which are not used
                        // here.
                        int code = ((Integer) item.codes.elementAt(
                                codeIndex)).intValue();
                        // The icon number selects a 20 by 20 cell in image, read row by row with
                        // Constants.columns cells per row.
                        int row = (code & 0xff) / Constants.columns;
                        int column = (code & 0xff) % Constants.columns;
                        MsnUtils.drawImageRegion(g,
                                             image,
                                             column * 20,
                                             row * 20,
                                             20,
                                             20,
                                             0,
                                             tx + p,
                                             ty + offset,
                                             Graphics.TOP | Graphics.LEFT);
                        // Each icon takes a fixed 20 pixels, matching the width wrapText and
                        // truncateText assume for a marker.
                        p += 20; //size of image
                        start = q + 1;
                        q = str.indexOf(0xffff, start);
                        codeIndex++;
                    }
                    if(start < str.length()){
                        g.drawString(str.substring(start, str.length()),
                                     tx + p, ty + (offset << 1),
                                     Graphics.TOP | Graphics.LEFT);
                    }
                }else{
                    // Single-line text without icons either scrolls as a marquee, when selected
                    // and wider than the space left after the image and label, or is cut with
                    // "...".
                    if(singleLine){
                        if(selected && item.font.stringWidth(str)
                                >= width -
                                MsnUtils.getImageWidth()
                                - item.font.stringWidth(label)){
                            // The offset runs from 0 to the text length plus Constants.scrollGap
                            // and then wraps to 0. For the first scrollGap frames the clamped
                            // start stays at 0, which holds the text still before it scrolls.
                            if(scrollOffset++ >= str.length() + Constants.scrollGap)
                                scrollOffset = 0;
                            // These clamps keep the substring start within 0 and the string
                            // length. At the high end, the string becomes empty for the last
                            // frames before the wrap.
                            int tempOffset = scrollOffset - Constants.scrollGap;
                            if(tempOffset < 0)
                                tempOffset = 0;
                            if(tempOffset > str.length())
                                tempOffset = str.length();
                            if(tempOffset < 0)
                                tempOffset = 0;
                            str = str.substring(tempOffset);
                        }else{
                            str = truncateText(str, MsnUtils.defaultFont, null, width);
                        }
                    }
                    g.drawString(str, tx, ty + (offset << 1),
                                 Graphics.TOP | Graphics.LEFT);
                }

                // Each wrapped line takes one 20-pixel row, the same unit used for linesPerPage.
                ty += 20;
            }

            // Leaves the outer loop as well once the inner loop has passed the last visible line.
            if(getLastVisibleIndex() < currLine)
                break;
        } //for i

        if(focused){
            int borderColor = 0x3681ff;
            if(selected)
                borderColor = 0xff0000;
            // The border is red when selected and blue otherwise. If an earlier page exists, the
            // top edge is skipped and the colour becomes grey, so the side borders then draw grey.
            // If a later page exists, the bottom edge is skipped.
            g.setColor(borderColor);

            /*paint top border*/
            if(!hasPreviousPage())
                g.drawLine(this.x, this.y + offset,
                           x + width, y + offset);
            else
                g.setColor(0x7f7f7f);

            /*paint left border*/
            g.drawLine(x, this.y + offset,
                       x, y + height + offset);

            /*paint right border*/
            g.drawLine(x + width, this.y + offset,
                       x + width, y + height + offset);

            /*paint bottom border*/
            int bottom = y + height;

            // Leaving out the bottom edge signals that more lines follow below.
            if(!hasNextPage())
                g.drawLine(x, bottom + offset, x + width, bottom + offset);
            else
                g.setColor(0x7f7f7f);
        }

        restoreClip(g);
        }catch(Exception e){
            // Any exception during drawing is caught, and the clip saved earlier is still
            // restored.
            restoreClip(g);
        }
    } //paint

    /**
     * Key -2 scrolls down and key -1 scrolls up by one wrapped line, each only when another page
     * exists. Both keep pageOffset within 0 and lineCount - 1 and request a repaint. Any other key
     * toggles a checkbox, or opens the text editor on an editable item.
     */
    protected final void handleKey(int key){
        switch(key){
            case -2:          //down
                if(hasNextPage()){
                    if(++pageOffset >= lineCount)
                        pageOffset--;
                }
                requestRepaint();
                break;

            case -1:          //up
                if(hasPreviousPage()){
                    if(--pageOffset < 0)
                        pageOffset++;
                }
                requestRepaint();
                break;

            default:
                if(type == TYPE_CHECKBOX){
                        checked = !checked;
                }else
                if(editable){
                    // The editor is created once, with this item as its owner and the current
                    // title and maxInput. commandAction releases it and sets it back to null.
                    if(editor == null){
                        editor = new TextEditor(this,
                                                   title,
                                                   "",
                                                   maxInput,
                                                   0);
                    }

                    editor.setConstraints(0);
                    // Text longer than the editor's limit is cut to the limit's length before it
                    // is shown.
                    if(editor.getMaxSize() < text.length()){
                        editor.setString(text.substring(0,
                                                        editor.getMaxSize()));
                    }else{
                        editor.setString(this.text);
                    }

                    // Hands the display to the editor. The result comes back through
                    // commandAction.
                    MsnUtils.getDisplay().setCurrent(editor);
                }
                break;
        }
    } //handleKey

    /**
     * Rounds lineCount up to whole pages and reports a next page while the line after pageOffset
     * lies before the start of the last page. With 7 lines and 3 per page there are 3 pages and
     * the limit is 6, so pageOffset up to 5 gives true.
     */
    private boolean hasNextPage(){
        int i = 0;
        i += pageOffset + 1;

        linesPerPage = (linesPerPage == 0)?1:linesPerPage;

        // Integer division plus the remainder check below give the ceiling. For example, 7 / 3
        // gives 2, and the remainder of 1 raises it to 3.
        int totalPages = lineCount / linesPerPage;

        if((lineCount % linesPerPage) - 0 > 0)
            totalPages++;

        if(i <= (totalPages - 1) * linesPerPage){
            return true;
        }else
            return false;
    } //hasNextPage

    /**
     * On the last page the last line is the last visible one. Otherwise a full page is shown from
     * pageOffset. For example, pageOffset 2 with 3 lines per page ends at index 4.
     */
    private int getLastVisibleIndex(){
        int index;

        if(!hasNextPage())
            index = lineCount - 1;
        else
            index = pageOffset + 1 * (linesPerPage - 1);
        return index;
    } //getLastVisibleIndex

    /**
     * Any offset above zero means lines are hidden above.
     */
    private boolean hasPreviousPage(){
        if(pageOffset == 0)
            return false;
        else
            return true;
    } //hasPreviousPage

    /**
     * Splits text at line breaks. Two-character pairs are cut first, then any single line-feed or
     * carriage return that remains after the last pair. For example, "a\r\nb\nc" yields "a", "b"
     * and "c". Text with no breaks, including an empty string, comes back as a one-element array
     * holding the text unchanged.
     */
    private static String[] splitLines(String text){
        int p, q, count;

        Vector v = new Vector();

        count = p = q = 0;
        // Each search starts at q, the position just past the previous break, so pieces come out
        // in order and separators are dropped.
        while((p = text.indexOf("\r\n", q)) > -1 ||
              (p = text.indexOf("\n\r", q)) > -1){
            v.addElement(text.substring(q, p));
            q = p += 2;
            count++;
        }
        while((p = text.indexOf('\n', q)) > -1 ||
              (p = text.indexOf('\r', q)) > -1){
            v.addElement(text.substring(q, p));
            q = p += 1;
            count++;
        }

        String[] lines = null;

        // The text after the last break is added as the final line, and it may be empty.
        if(count > 0){
            v.addElement(text.substring(q));

            lines = new String[v.size()];
            v.copyInto(lines);
        }else{
            lines = new String[1];
            lines[0] = text;
        }

        return lines;
    } //splitLines

    /**
     * Replaces recognised keywords in each input line with one 0xffff marker each, word-wraps
     * every line, then packs an icon code for each marker. The results replace the contents of
     * fillLines and codeVector, and the caller's brokenLines array is rewritten in place. It
     * returns false without changes when either output vector is null.
     */
    private boolean layoutText(
            String brokenLines[],
            boolean firstLine,
            int width, Font font, Vector fillLines, Vector codeVector){

        if(fillLines == null || codeVector == null)
            return false;

        Vector codes = new Vector();
        Vector lefthand = new Vector();
        Vector keywordIndeces = new Vector();

        //remove and store symbols
        if(firstLine){
            // Runs only when firstLine is true. An exception here is printed and the lines stay as
            // modified so far.
            try{
                for(int i = 0; i < brokenLines.length; i++){
                    if(brokenLines[i] == null)
                        continue;
                    StringBuffer sb = new StringBuffer(brokenLines[i]);
                    // The last character is never tested as the start of a keyword.
                    for(int j = 0; j < sb.length() - 1; j++){
                        switch(sb.charAt(j)){
                            case 0x28:
                            case 0x2a:
                            case 0x2b:
                            case 0x38:
                            case 0x3a:
                            case 0x3b:
                            case 0x3c:
                            case 0x5e:
                            case 0x7c:
                                char keywordChar = sb.charAt(j);

                                // Only the keyword indices between firstTokenIndex and
                                // lastTokenIndex for this character are tried, in order, and the
                                // first match wins.
                                int startIndex = ChatController.firstTokenIndex(
                                        keywordChar);

                                for(int k = startIndex;
                                    k <= ChatController.lastTokenIndex(keywordChar); k++){
                                    int len = keywords[k].length();

                                    int index = j;
                                    if(j + len > sb.length())
                                        index = sb.length();
                                    else
                                        index += len;
                                    // Compares without regard to case by lowercasing the
                                    // candidate, which is cut short at the end of the buffer.
                                    String substr = sb.toString().substring(j, index).toLowerCase();
                                    // For this one keyword an uppercase S in the source turns the
                                    // candidate into "(S)", so the table can tell the two
                                    // spellings apart.
                                    if(substr.compareTo("(s)") == 0){
                                        if(sb.charAt(j + 1) == 'S')
                                            substr = substr.toUpperCase();
                                    }
                                    if(keywords[k].compareTo(substr) == 0){
                                        Integer code = lookupCode(substr);
                                        keywordIndeces.addElement(code);

                                        // Deleting len - 1 characters and overwriting the one left
                                        // behind collapses the keyword into a single marker at j.
                                        // The next test then starts just after that marker.
                                        for(int l = 0; l < len - 1; l++)
                                            sb.deleteCharAt(j);

                                        sb.setCharAt(j, (char) 0xffff);

                                        break;
                                    }
                                }
                        }
                    }
                    brokenLines[i] = sb.toString();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // ks steps through keywordIndeces in the order markers appear. This works because wrapping
        // keeps the characters in their original order.
        int ks = 0;
        int lineIndex = 0;
        for(int i = 0; i < brokenLines.length; i++){
            //Begin wordwrap
            String formattedLines[] = wrapText(brokenLines[i], font,
                                               (singleLine)?(99999):width);

            // wrapText returns null for an empty line, so blank lines add no output lines.
            if(formattedLines == null)
                continue;

            for(int j = 0; j < formattedLines.length; j++){
                lefthand.addElement(formattedLines[j]);

                int q = 0;
                while((q = formattedLines[j].indexOf(0xffff, q)) >= 0){
                    int code = ((Integer) keywordIndeces.elementAt(ks)).
                            intValue();

                    code |= (q -
                            ((formattedLines[j].charAt(0) == 0x01) ? 1 :
                             0)) << 8;

                    code |= lineIndex << 16;

                    codes.addElement(new Integer(code));

                    q += 1;
                    ks++;
                }
                lineIndex++;
            }
        }

        // The output vectors are filled only at the end, so a caller reusing them gets exactly
        // this call's lines and codes.
        fillLines.removeAllElements();

        for(int i = 0; i < lefthand.size(); i++)
            fillLines.addElement(lefthand.elementAt(i));

        codeVector.removeAllElements();

        for(int i = 0; i < codes.size(); i++)
            codeVector.addElement(codes.elementAt(i));

        return true;
    } //layoutText

    /**
     * Returns the text up to the first space that comes after any leading spaces, plus the rest
     * after that space. The first part keeps those leading spaces. For example, " ab cd" gives "
     * ab" and "cd". An empty string gives null, which ends the word loop in wrapText.
     */
    private static String[] splitFirstWord(String text){
        int i;
        int j = 0;

        if(text.compareTo("") == 0 || text == null)
            return null;

        i = text.indexOf(' ', j);
        while(i == j){
            j++;
            i = text.indexOf(' ', j);
        }

        String[] words = new String[2];

        // With no later space the whole text is one word and the rest is empty. Splitting that
        // empty rest then returns null.
        if(i > -1){
            words[0] = text.substring(0, i);
            words[1] = text.substring(i + 1);
        }else{
            words[0] = text.substring(0);
            words[1] = "";
        }

        return words;
    } //splitFirstWord

    /**
     * Greedy word wrap. Words are added one at a time while the measured width stays within
     * maxWidth, and each marker counts as 20 pixels. If a word overflows, the line so far is
     * emitted and the same word is tried again on a fresh line. For example, with 5-pixel
     * characters and a limit of 20, "aa bb cc" becomes "aa", "bb" and "cc". It returns null when
     * no lines are produced.
     */
    private static String[] wrapText(
            String text, Font font, int maxWidth){
        Vector lines = new Vector();

        String line = null;

        int w;

        /**get first word**/
        String[] firstWord = splitFirstWord(text);

        StringBuffer sb = new StringBuffer();
        String s = null;

        /**concatenate each word until the line length is exceeded**/
        while(firstWord != null){
            if(sb.length() > 0)
                sb.append(' ');
            sb.append(firstWord[0]);

            s = sb.toString();

            w = 0;

            int q;

            // Text between markers is measured with the font, and each marker adds a fixed 20.
            if((q = s.indexOf((char) 0xffff)) >= 0){
                //it contains symbols
                int p = 0;
                while((q = s.indexOf((char) 0xffff, p)) >= 0){
                    w += font.substringWidth(s, p, q - p);
                    w += 20;
                    p = q + 1;
                }
                if(p <= s.length() - 1)
                    w += font.substringWidth(s, p, s.length() - p);
            }else{
                //this is what happens if we lay out a string with no symbols
                w = font.stringWidth(s);
            }

            /**the new string length is less than the allowed, this becomes
             * the current line**/
            if(w <= maxWidth){
                line = s;
                firstWord = splitFirstWord(firstWord[1]);
                continue;
            }

            /**else, we exceeded the maxwidth**/
            if(line != null && line.length() > 0){
                /**
                 * the line has been set by a previous
                 * concatenation, so just push back
                 * the line to .lines and reset line
                 */
                lines.addElement(line.trim());

                // firstWord is not advanced here, so the next pass starts the new line with the
                // word that did not fit.
                line = null;
                sb.delete(0, sb.length());
            }else{
                /**
                 * hmm, we have exceed maxwidth with just the first word
                 * chop off the exceeding portion and copy to .lines
                 */
                w = 0;
                // A single word wider than the limit is cut character by character. k ends at the
                // first character that would exceed maxWidth, and the prefix before it is emitted.
                int k = 0;
                while(true){
                    if(firstWord[0].charAt(k) == (char) 0xffff){
                        w += 20;
                    }else
                        w += font.charWidth(firstWord[0].charAt(k));
                    if(w > maxWidth)
                        break;
                    k++;
                }
                lines.addElement(firstWord[0].substring(0, k));
                /**truncate the part that was added**/
                sb.delete(0, sb.length());
                // The remainder of the word stays as the current word and is wrapped again on the
                // next pass.
                firstWord[0] = firstWord[0].substring(k);
            }
        }

        // The last tried buffer holds the final line, which has not been emitted yet.
        if(s != null && s.length() > 0)
            lines.addElement(s);

        String[] formatted = null;

        if(lines.size() > 0){
            formatted = new String[lines.size()];
            lines.copyInto(formatted);
        }

        return formatted;
    } //wrapText

    /**
     * Returns the text unchanged when it fits within maxWidth. Otherwise it returns the longest
     * prefix that fits once room for "..." is reserved, followed by "...". Markers are measured as
     * 20 pixels, and keywords are kept whole through truncateToLength.
     */
    private String truncateText(String text, Font font, String ext,
                                int maxWidth){

        int len = font.stringWidth("...");
        //the appended suffix is always empty
        String suffix = "";

        if(text == null)
            text = "";

        // The budget is reduced by the width of "...". For example, a limit of 100 with a 12-pixel
        // "..." leaves 88.
        maxWidth =
                maxWidth - font.stringWidth(suffix) - (len);

        int actual = text.length();

        //if we hit the symbol, we add 20 to width, not one char's width
        int strWidth = 0;

        String s = ChatController.decodeSymbols(text);
        char[] abc = s.toCharArray();

        // Each marker counts as 20 pixels, and the character right after it is skipped rather than
        // measured.
        for(int i = 0; i < abc.length; i++){
            if(abc[i] == 0xffff){
                strWidth += 20;
                i++;
            }else
                strWidth += font.stringWidth(String.valueOf(abc[i]));
        }

        if(strWidth < maxWidth)
            return new StringBuffer("" + text).append(suffix).toString();

        if(actual > s.length())
            actual = s.length();

        int sizeChecker = 0;

        int i = 0;
        // Counts how many characters fit in the budget. Spaces are measured as the width of '_',
        // and markers as 20 pixels while also skipping the next character. The loop stops before
        // the first character that would reach the budget.
        for(i = 0; i < actual; i++){
            int width = 0;

            if(s.charAt(i) == 0x20) // space
                width = font.charWidth('_');

            else if(s.charAt(i) == 0xffff){
                //this will warrant an image width
                width = 20;
                i++;
            }else
                width = font.charWidth(s.charAt(i));

            if(sizeChecker + width < maxWidth)
                sizeChecker += width;
            else
                break;
        }

        // The count found above becomes a character limit, so the prefix is cut without splitting
        // a keyword.
        s = truncateToLength(text, i);

        return new StringBuffer(String.valueOf(s)).append("...").append(suffix).toString();
    } //truncateText

    /**
     * Copies message characters up to maxLength. When a keyword starts at a character, the whole
     * keyword is copied if the buffer stays under maxLength, and copying stops otherwise. A 0xffff
     * marker is copied together with the character after it. The method returns null for null
     * input or when nothing was copied.
     */
    private static String truncateToLength(String message, int maxLength){
        if(message == null)
            return null;

        int p, q = p = 0;
        boolean isEnough = false;
        StringBuffer buffer = new StringBuffer();

        for(p = 0; p < (message.length() - 1) && !isEnough; p++){
            boolean isSkip = false;

            switch(message.charAt(p)){
                case 0x28: case 0x21:
                case 0x38:
                case 0x3a:
                case 0x3b:
                case 0x3c:
                case 0x5e:
                case 0x7c:
                case 0x2a:
                case 0x2b:
                    // Candidate keywords for this character are tried in table order, and the
                    // first exact match is taken.
                    q = ChatController.firstTokenIndex(message.charAt(p));

                    for(int k = q; k <= ChatController.lastTokenIndex(message.charAt(p)); k++){
                        StringBuffer match = new StringBuffer();

                        // The candidate is cut short at the end of the message, so a partial
                        // keyword at the end never matches a longer table entry.
                        int end = (p + ChatController.emoticons[k].length()) > message.length() ? message.length()
                                                          : (p + ChatController.emoticons[k].length());

                        match.append(message.substring(p, end).toLowerCase());
                        // Only the second character is raised to uppercase, which turns "(s)" into
                        // "(S)" when the source has an uppercase S.
                        if(match.toString().compareTo("(s)") == 0){
                            if(message.charAt(p + 1) == 'S'){
                                match.setCharAt(1, 'S');
                            }
                        }

                        if(ChatController.emoticons[k].compareTo(match.toString()) == 0){
                            if(buffer.length() + match.length() < maxLength){
                                buffer.append(match.toString());
                                p += match.length() - 1;
                            }else // buffer length is already enough
                                isEnough = true;
                            // isSkip stops the fall-through into default from copying the first
                            // character of the keyword a second time.
                            isSkip = true;
                            break;
                        }
                    } //loop
                // Reached both for ordinary characters and by falling through from the keyword
                // case when no keyword matched.
                default:
                    if(!isSkip){
                        buffer.append(message.charAt(p)); //not handled

                        // Keeping the character after a marker keeps the marker and its following
                        // character together in the output.
                        if(message.charAt(p) == 0xffff){
                            p++; //keep the character following the symbol marker
                            buffer.append(message.charAt(p));
                        }

                        if(p + 1 >= maxLength) //include current count
                            isEnough = true;
                    }
            } //switch
        } //for

        if(buffer.length() == 0)
            return null;

        return buffer.toString();
    } //truncateToLength

    //map a short keyword to its unique code
    private static Integer lookupCode(final String abbreviation){
        // Linear search for the first keyword equal to the argument. Its byte code is returned
        // boxed, and may be negative, which is why paint masks it with 0xff. It returns null when
        // nothing matches.
        for(int i = 0, n = keywords.length; i < n; i++)
            if(keywords[i].compareTo(abbreviation) == 0)
                return new Integer(keywordCodes[i]);
        return null;
    } //lookupCode

    /**
     * On OK from the editor, the paging state and lines are reset, the edited string is re-laid
     * out, and every TextItem on the screen is restacked because this item's height may have
     * changed. Both OK and back return to the list canvas. Afterwards the editor is released and
     * both commands are cleared, so that they are built again for the next edit.
     */
    public final void commandAction(Command c, Displayable d){
        if(c == okCommand){
            if(d instanceof TextEditor){
                String newText = editor.getString();

                pageOffset = 0;
                lineCount = 0;
                linesPerPage = 0;
                text = null;
                items.removeAllElements();

                // lefthand is !hasText, so items without hasText keep the edited line breaks. With
                // hasText, the text is shown as one line and may be cut to fit.
                this.appendText(newText, -1, MsnUtils.defaultFont,
                                0x3681ff, !hasText, true);
                this.setText(newText);

                // This local Vector is the screen's item list and hides the field of the same name
                // for the rest of the block.
                Vector items = screen.getItems();
                int renderY = 0, accumulator = 0;
                TextItem item;

                for(int i = 0; i < items.size(); i++){
                    if(items.elementAt(i) instanceof TextItem){
                        item = (TextItem) items.elementAt(i);
                        // The first TextItem keeps its position. Each later one is placed at the
                        // running bottom edge, with a margin added after every item while this
                        // item is focused, and its text origin is set to that same y.
                        if(renderY == 0){
                            renderY = item.y + item.height;

                            if(focused)
                                renderY += ScrollableList.margin;

                            accumulator = renderY;
                        }else{
                            item.y = renderY;
                            item.textY = accumulator;

                            renderY += item.height;

                            items.elementAt(i - 1);

                            if(focused)
                                renderY += ScrollableList.margin;

                            accumulator = renderY;

                            items.setElementAt(item, i);
                        }
                    }
                }

                // Hands the reordered list back and reactivates the screen so that the new
                // positions take effect.
                screen.setItems(items);
                screen.activate();
                scrollOffset = 0;
            }
            Display.getDisplay(MsnUtils.getMidlet()).setCurrent(screen.canvas);
        }else if(c == backCommand){
            Display.getDisplay(MsnUtils.getMidlet()).setCurrent(screen.canvas);
        }
        if(editor != null){
            editor.release();
            editor = null;
        }
        okCommand = null;
        backCommand = null;
    } //commandAction

    private Command backCommand;

    /**
     * Built once and cached until commandAction clears it. It uses the CANCEL type with priority
     * 2.
     */
    protected final Command getBackCommand(){
        if(backCommand == null)
            backCommand = new Command(LocalizedStrings.uiLabels[22],
                                      Command.CANCEL, 2);
        return backCommand;
    } //getBackCommand

    private Command okCommand;

    /**
     * Built once and cached until commandAction clears it. Its label is chosen by the controller's
     * current screen id.
     */
    protected final Command getOkCommand(){
        if(okCommand == null)
            okCommand = new Command(LocalizedStrings.uiLabels[
                                    (screen.canvas.controller.getScreenId() == 56) ?
                                    14 :
                                    31],
                                    Command.BACK, 1);
        return okCommand;
    } //getOkCommand

    private String title = null;

    public final void setTitle(String s){
        title = s;
    } //setTitle

    public final void setUnlimitedInput(int length){
        maxInput = 128;
    }
}
//TextItem
