/*
 * Draws one of two full-screen views on a white background: a splash made of a banner image with
 * version and PID text, or, when showingTitle is set, a disclaimer with a top band, a message,
 * coloured text lines and a bottom bar holding title. Images load lazily on the first paint that
 * needs them and stay in fields, except the shared sheet, which is dropped after each disclaimer
 * paint. The fields showingTitle, title, message and lines are never assigned in this class, so
 * the disclaimer view needs them set beforehand. Once title is set, key code -6 stores acceptance
 * and asks the MIDlet to release resources.
 */
package messaging;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AboutScreen extends Canvas {

    /**
     * The full about image; bannerTop and bannerBottom are its slices above and below row 50.
     */
    Image aboutBanner;
    Image splashImage;
    Image bannerTop;
    Image bannerBottom;
    Font font;
    /**
     * Besides its name, this value is also subtracted from the free width when drawMessage centres
     * the message.
     */
    int bannerHeight;
    boolean showingTitle;
    Image resourceSheet;
    Image titleBar;
    Image softkeyBar;
    Image barFill;
    /**
     * Height of softkeyBar, taken when it is cut: default font height plus 4.
     */
    int softkeyHeight;
    String title;
    String message;
    String lines[];
    // Horizontal room the disclaimer lines leave free
    int margin = 16;
    private int lineIndex;
    private int textX;
    private int padding;

    public AboutScreen() {
        padding = 2;
        textX = 5;
        // Proportional face, plain style, small size.
        font = Font.getFont(64, 0, 8);
        bannerHeight = 50;
        showingTitle = false;
        // If full-screen mode fails, the error is printed and ignored, because the defaults above
        // are already set.
        try {
            setFullScreenMode(true);
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    protected final void paint(Graphics g) {
        try {
            // The clip is reset to the whole canvas so an earlier partial clip cannot cut off the
            // white fill.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(255, 255, 255);
            g.fillRect(0, 0, getWidth(), getHeight());
            if (showingTitle) {
                // Order matters: slices load first, the band and lines are drawn, the bottom bar
                // is drawn over them, then the sheet reference is dropped.
                verifyTitleResources();
                drawMessage(g);
                drawBanner(g);
                cleanup();
                return;
            }
            verifyAboutResources();
            // The banner is centred, for example a width of 240 with a banner 176 wide gives left
            // = 32.
            int left = (getWidth() - aboutBanner.getWidth()) / 2;
            int top = (getHeight() - aboutBanner.getHeight()) / 2;
            g.drawImage(bannerTop, left, top, 20);
            // bannerBottom starts 50 rows down, where bannerTop ends, so the two slices rebuild
            // the full banner.
            g.drawImage(bannerBottom, left, top + 50, 20);
            // A bottom-left anchor puts the splash's bottom edge on the banner's bottom edge.
            g.drawImage(splashImage, left, top + aboutBanner.getHeight(), 36);
            g.setFont(font);
            g.setColor(0);
            // Text starts 67 pixels in from the left edge of the centred top slice.
            int textLeft = 67 + (getWidth() - bannerTop.getWidth()) / 2;
            // The version is drawn one font height minus one pixel above the slice boundary; after
            // the shift of 3, the PID lands at top + 46, four rows above the boundary, whatever
            // the font height.
            int textTop = top + 50 + (0 - font.getHeight());
            String version = new StringBuffer("v.").append(MsnUtils.getAppVersion()).toString();
            String pid = new StringBuffer("PID: ").append(MsnUtils.getMidlet().getAppProperty("PID")).toString();
            g.drawString(version, textLeft, textTop + 1, 20);
            textTop -= 3;
            g.drawString(pid, textLeft, textTop + font.getHeight() - 1, 20);
            System.gc();
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public final void keyPressed(int keyCode) {
        // Only key code -6 accepts the disclaimer. The flag is saved before resources are
        // released.
        // Keys do nothing before the disclaimer is shown (title unset) or once it is accepted (title cleared).
        if (title == null) {
            return;
        }
        if (-6 == keyCode) {
            MsnUtils.disclaimerAccepted = true;
            MsnUtils.saveSettings();
            MsnMIDlet.instance.releaseResources();
        }
    }

    /**
     * Each image is created only while its field is null, so repeated paints reuse it; aboutBanner
     * must load before the two slices cut from it.
     */
    private void verifyAboutResources() throws IOException {
        if (aboutBanner == null) aboutBanner = Image.createImage("/res/about.png");
        if (bannerTop == null)
            bannerTop = Image.createImage(aboutBanner, 0, 0, aboutBanner.getWidth(), 50, 0);
        if (bannerBottom == null)
            bannerBottom = Image.createImage(aboutBanner, 0, 50, aboutBanner.getWidth(), aboutBanner.getHeight() - 50, 0);
        if (splashImage == null) splashImage = Image.createImage("/res/WLM_Splash.png");
    }

    /**
     * The sheet is loaded only while a slice is still missing and the sheet is null, so once all
     * three slices exist, later paints load nothing even after cleanup.
     */
    private void verifyTitleResources() throws IOException {
        if (titleBar == null) {
            if (resourceSheet == null) resourceSheet = Image.createImage("/res/WLM_res.png");
            titleBar = Image.createImage(resourceSheet, 0, 0, resourceSheet.getWidth(), 14, 0);
        }
        if (softkeyBar == null) {
            if (resourceSheet == null) resourceSheet = Image.createImage("/res/WLM_res.png");
            // A one-pixel-wide column that drawBanner tiles across the width.
            softkeyBar = Image.createImage(resourceSheet, 43, 16, 1, MsnUtils.defaultFont.getHeight() + 4, 0);
            softkeyHeight = softkeyBar.getHeight();
        }
        if (barFill == null) {
            if (resourceSheet == null) resourceSheet = Image.createImage("/res/WLM_res.png");
            // Another one-pixel column, 38 rows high, that drawMessage tiles as the top band.
            barFill = Image.createImage(resourceSheet, 50, 16, 1, 38, 0);
        }
    }

    private void drawMessage(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        // Drawing the one-pixel column at every x fills the band from edge to edge.
        for (int x = 0; x < getWidth(); x++)
            g.drawImage(barFill, x, 0, 0);
        g.drawImage(titleBar, getWidth() >> 1, 0, 17);
        // For example, a width of 240, a message 100 wide and bannerHeight 50 give x = 45.
        int messageX = (getWidth() - font.stringWidth(message) - bannerHeight) / 2;
        // With a band 38 high, textY starts at 18; if 18 exceeds the default font height, half the
        // surplus is added, so a font height of 14 leaves 4 and textY becomes 20.
        int textY = (barFill.getHeight() - 2) / 2;
        int spare;
        if ((spare = (barFill.getHeight() - 2) / 2 - Font.getDefaultFont().getHeight()) > 0) {
            textY += (spare / 2);
        }
        g.setColor(0);
        g.setFont(font);
        g.drawString(message, messageX, textY, 20);
        // The lines start one band height below the message, each one font height lower than the
        // last.
        textY += barFill.getHeight();
        g.setColor(3572223);
        for (lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            g.drawString(lines[lineIndex], textX, textY, 20);
            textY += font.getHeight();
        }
    }

    private void drawBanner(Graphics g) {
        int titleWidth = font.stringWidth(title);
        int dividerX;
        // The divider goes at a third of the width, or just past the title when the title is
        // wider: with a width of 240, a title 50 wide gives 80 and a title 90 wide gives 91.
        if (getWidth() / 3 <= titleWidth + 1) {
            dividerX = titleWidth + 1;
        }
        else {
            dividerX = getWidth() / 3;
        }
        int barTop = getHeight() - softkeyHeight;
        for (int x = 0; x < getWidth(); x++) {
            // The divider column gets a black line instead of a bar slice.
            if (dividerX == x) {
                g.setColor(0);
                g.drawLine(x, barTop, x, getHeight());
            }
            else {
                g.drawImage(softkeyBar, x, barTop, 0);
            }
        }
        barTop += (softkeyHeight - font.getHeight()) / 2;
        int titleX = 0;
        // The title is centred in the first third only when more than one pixel is left after
        // twice the padding, otherwise it starts at 0: with a width of 240, a title 50 wide and
        // padding 2, 80 - 50 - 4 = 26, so titleX = (80 - 50 - 2) / 2 = 14.
        if (getWidth() / 3 - titleWidth - (padding << 1) > 1) {
            titleX = (getWidth() / 3 - titleWidth - padding) / 2;
        }
        // Shadowed text: black offset by one pixel, then white on top
        g.setColor(0);
        g.drawString(title, titleX + 1, barTop + 1, 20);
        g.setColor(16777215);
        g.drawString(title, titleX, barTop, 20);
    }

    /**
     * Only the sheet is released; the slices already cut from it stay in their fields.
     */
    private void cleanup() {
        resourceSheet = null;
        System.gc();
    }
}
