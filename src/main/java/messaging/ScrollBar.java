/*
 * Paints a vertical scroll bar on each call from its arguments: a black track, a thumb placed and
 * sized as percentages of the track, and end caps from scrollImage and indicatorImage.
 */
package messaging;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar
{
    /**
     * Read from MsnUtils.scrollImage when the class loads, so that image must exist before
     * ScrollBar is first used.
     */
    public static final int trackWidth = MsnUtils.scrollImage.getWidth();
    
    private boolean initialized = false;
    
    private int totalHeight;
    private boolean pressed = false;
    private int thumbLength = 0;

    private int thumbOffset = 0;

    public final void paintScrollBar(Graphics g, int x, int y, int height, int percent, int contentPercent)
    {
        totalHeight = height;

        int width = MsnUtils.scrollImage.getWidth();

        Image fullBar = Image.createImage(width, height);
        Graphics ig = fullBar.getGraphics();
        ig.setColor(0, 0, 0);
        ig.fillRect(0, 0, width, height);

        g.drawImage(fullBar, x, y, 0);

        // The two 12-pixel caps are left out, so height 124 and percent 50 put the thumb at y + 62
        // on a 100-pixel run.
        thumbOffset = (y + 12 + (totalHeight - 12 - 12) * percent / 100);

        thumbLength = ((totalHeight - 12 - 12) * contentPercent / 100);

        int lowerLimit = 14;
        int upperLimit = totalHeight - 12 - 12;

        // The length is kept between 14 pixels and the full run, then the thumb is pulled up so it
        // ends at the bottom cap.
        if (thumbLength < lowerLimit)
            thumbLength = lowerLimit;
        else if (thumbLength > upperLimit) {
            thumbLength = upperLimit;
        }
        if (thumbLength + thumbOffset > y + totalHeight - 12) {
            thumbOffset = (y + totalHeight - 12 - thumbLength);
        }

        // Length above 14 is drawn as two runs of 1-pixel slices, each diff/2 long, around the
        // fixed 2- and 10-pixel pieces.
        int diff = thumbLength - 14;

        int imageWidth = MsnUtils.scrollImage.getWidth() - 2;
        int xPos = x + 1;
        int yPos = thumbOffset;

        MsnUtils.drawImageRegion(g, MsnUtils.scrollImage, 1, 13, imageWidth, 2, 0, xPos, yPos, 0);
        for (yPos += 2; yPos <= thumbOffset + diff / 2; yPos++) {
            MsnUtils.drawImageRegion(g, MsnUtils.scrollImage, 1, 13, imageWidth, 1, 0, xPos, yPos, 0);
            MsnUtils.drawImageRegion(g, MsnUtils.scrollImage, 1, 13, imageWidth, 1, 0, xPos, yPos + diff / 2 + 10, 0);
        }

        MsnUtils.drawImageRegion(g, MsnUtils.scrollImage, 1, 13, imageWidth, 10, 0, xPos, yPos, 0);
        yPos += 10;
        MsnUtils.drawImageRegion(g, MsnUtils.scrollImage, 1, 13, imageWidth, 10, 0, xPos, yPos, 0);

        // The caps are drawn last, over the ends of the track.
        MsnUtils.drawImageRegion(g, MsnUtils.scrollImage, 0, 0, MsnUtils.scrollImage.getWidth(), 12, 0, x, y, 0);

        g.drawImage(MsnUtils.indicatorImage, x, y + height - 12, 0);
    }

    public static int getTrackWidth() {
        return trackWidth;
    }
}
