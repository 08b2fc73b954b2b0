/*
 * Draws a vertical scroll track: a black background, a thumb built from slices of
 * MsnUtils.scrollImage, a 12-row head slice and an indicator image at the bottom. thumbEnd becomes
 * the thumb's start and thumbPosition - thumbEnd its length, and both are clamped to the track.
 * The last height drawn is kept for getBarHeight.
 */
package messaging;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressBar {

    private boolean pressed;
    private boolean dragging;
    /**
     * Set once, when the class loads.
     */
    public static final int trackWidth = MsnUtils.getImageWidth();
    private int barHeight;
    private int thumbX;
    private int thumbWidth;

    /**
     * A black buffer as wide as scrollImage and height tall is created and drawn on every call.
     */
    public final void drawTrack(Graphics graphics, int x, int y, int height, int thumbPosition, int thumbEnd) {
        barHeight = height;
        int width = MsnUtils.scrollImage.getWidth();
        // Black background for the whole bar
        Image bufferImage;
        Graphics bufferGraphics;
        (bufferGraphics = (bufferImage = Image.createImage(width, height)).getGraphics()).setColor(0, 0, 0);
        bufferGraphics.fillRect(0, 0, width, height);
        graphics.drawImage(bufferImage, x, y, 0);

        // thumbX is clamped to 14 through height - 24, so a height of 100 and a thumbEnd of 90
        // give 76.
        int maxThumbX = barHeight - 24;
        thumbWidth = thumbPosition - thumbEnd;
        thumbX = thumbEnd;
        if (thumbX < 14) {
            thumbX = 14;
        } else if (thumbX > maxThumbX) {
            thumbX = maxThumbX;
        }
        // The length is cut so the thumb ends 12 rows above the bar's bottom: with y 0, height
        // 100, thumbX 76 and a length of 20, 96 > 88 gives a length of 12.
        if (thumbX + thumbWidth > y + barHeight - 12) {
            thumbWidth = y + barHeight - 12 - thumbX;
        }
        int gap = thumbX - 10 - 4;
        int sliceWidth = MsnUtils.scrollImage.getWidth();
        int row = thumbWidth;
        int halfGap = gap / 2;

        // Thumb: top cap, stretched body rows, grip and bottom cap
        MsnUtils.drawImageRegion(graphics, MsnUtils.scrollImage, 0, 13, sliceWidth, 2, 0, x, row, 0);
        row += 2;
        // Rows run from thumbWidth + 2 through thumbWidth + halfGap, and each is also drawn
        // halfGap + 10 rows lower.
        for (; row <= thumbWidth + halfGap; row++) {
            MsnUtils.drawImageRegion(graphics, MsnUtils.scrollImage, 0, 13, sliceWidth, 1, 0, x, row, 0);
            MsnUtils.drawImageRegion(graphics, MsnUtils.scrollImage, 0, 13, sliceWidth, 1, 0, x, row + halfGap + 10, 0);
        }
        MsnUtils.drawImageRegion(graphics, MsnUtils.scrollImage, 0, 13, sliceWidth, 10, 0, x, row, 0);
        row += 9;
        MsnUtils.drawImageRegion(graphics, MsnUtils.scrollImage, 0, 13, sliceWidth, 2, 0, x, row, 0);

        // Top arrow and bottom indicator
        MsnUtils.drawImageRegion(graphics, MsnUtils.scrollImage, 0, 0, MsnUtils.scrollImage.getWidth(), 12, 0, x, y, 0);
        graphics.drawImage(MsnUtils.indicatorImage, x, y + height - 12, 0);
    }

    public final int getBarHeight() {
        return barHeight;
    }
}
