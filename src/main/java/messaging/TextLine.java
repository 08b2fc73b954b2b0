/*
 * Holds wrapped text lines, a codes Vector, and the font, colour and centring flag they are drawn
 * with.
 */
package messaging;

import java.util.Vector;

import javax.microedition.lcdui.Font;

final class TextLine {

    Vector lines;
    Vector codes;
    Font font;
    int color;
    boolean centered;

    TextLine(TextItem item, Vector lines, Vector codes, Font font, int color, boolean centered, boolean flag) {
        this.lines = lines;
        this.codes = codes;
        this.font = font;
        this.color = color;
        this.centered = centered;
    }
}
