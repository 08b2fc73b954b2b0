/*
 * Base for items placed on a ChatCanvas: subclasses supply layout, height, key handling and
 * painting, while this class keeps position, focus state and a border colour. paintOffset paints
 * with y moved up by a scroll offset and then restores y. saveClip and restoreClip work as a pair
 * to put back the clip, font and colour after drawing, and a restore without a save does nothing.
 * handleFocus toggles selection on key codes 200 and -200 for focusable widgets.
 */
package messaging;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    protected boolean selected;
    public boolean focusable;
    protected int x;
    protected int y;
    private int borderColor;
    private int[] clipRect;
    private Font savedFont;
    private int savedColor;
    private boolean clipSaved;
    protected ChatCanvas canvas;

    public abstract void layout();

    public abstract int getHeight();

    protected abstract void handleKey(int keyCode);

    public abstract void paint(Graphics g);

    public Widget() {
        focusable = false;
        clipRect = new int[4];
        // White is used for the border when selected; drawBorder uses grey otherwise.
        borderColor = 16777215;
        selected = false;
    }

    final void paintOffset(Graphics g, int scrollOffset) {
        // Each paint starts with the system face, plain style and small size.
        g.setFont(Font.getFont(0, 0, 8));
        int oldY;
        // y is moved only for the paint call, so y = 120 with offset 40 paints at 80 and then goes
        // back to 120.
        y = (oldY = y) - scrollOffset;
        paint(g);
        y = oldY;
    }

    public final void requestRepaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    public final void saveClip(Graphics graphics) {
        if (graphics == null) {
            return;
        }
        clipRect[0] = graphics.getClipX();
        clipRect[1] = graphics.getClipY();
        clipRect[2] = graphics.getClipWidth();
        clipRect[3] = graphics.getClipHeight();
        savedFont = graphics.getFont();
        savedColor = graphics.getColor();
        clipSaved = true;
    }

    /**
     * clipSaved is cleared, so a second restore without a new save is ignored.
     */
    public final void restoreClip(Graphics graphics) {
        if (graphics == null || !clipSaved) {
            return;
        }
        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        graphics.setColor(savedColor);
        graphics.setFont(savedFont);
        clipSaved = false;
    }

    protected final void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    /**
     * drawRect covers width + 1 by height + 1 pixels; the graphics colour and font are put back
     * afterwards.
     */
    protected final void drawBorder(Graphics graphics, int left, int top, int width, int height) {
        int savedColor = graphics.getColor();
        Font savedFont = graphics.getFont();

        graphics.setColor(selected ? borderColor : 0x7F7F7F);
        graphics.drawRect(left, top, width, height);

        graphics.setFont(savedFont);
        graphics.setColor(savedColor);
    }

    /**
     * 200 selects and -200 deselects; repeating the current state or any other code changes
     * nothing, and each change asks the canvas to repaint.
     */
    public final void handleFocus(int keyCode) {
        if (!focusable) {
            return;
        }
        if (keyCode != 200 && keyCode != -200) {
            return;
        }
        if (!selected && keyCode == 200) {
            selected = true;
            requestRepaint();
            return;
        }
        if (selected && keyCode == -200) {
            selected = false;
            requestRepaint();
        }
    }
}
