package messaging;

import java.util.Vector;

import javax.microedition.lcdui.Font;

final class TextLayout {

    Vector lines;
    Vector entries;
    Font font;
    int lineHeight;
    boolean centered;

    /**
     * The item and flag arguments are not kept; only the layout data is stored.
     */
    TextLayout(TextItem item, Vector lines, Vector entries, Font font, int lineHeight, boolean centered, boolean flag) {
        this.lines = lines;
        this.entries = entries;
        this.font = font;
        this.lineHeight = lineHeight;
        this.centered = centered;
    }
}
