/*
 * Runs the MIDlet lifecycle: startApp loads settings and locale-based labels, shows an about
 * screen and schedules a RefreshTask two seconds later. releaseResources loads every string,
 * starts the ContactStore engine and drops the about screen's resources, while applyBrand fills
 * that screen with brand texts and so needs it still present. The static active flag, set once
 * loading is done, blocks repeat starts and repeat quits.
 */
package messaging;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

public class MsnMIDlet extends MIDlet {

    private AboutScreen canvas;
    private Timer timer;
    public static MsnMIDlet instance;
    private static ContactStore engine;
    private int language;

    // Set once the main application has been loaded
    private static boolean active = false;

    public void pauseApp() {
        // Don't care
    }

    public MsnMIDlet() {
        instance = this;
    }

    public void startApp() {
        // Resuming after pause calls startApp again; the flag stops a second load.
        if (active) {
            return;
        }
        MsnUtils.setMidlet(instance);
        MsnUtils.loadSettings();
        String locale = System.getProperty("microedition.locale");
        // Locales starting with "en" give 0 (e.g. "en-US"); any other, such as "fr-FR", gives 1.
        language = locale.startsWith("zh-HK") || !locale.startsWith("en") ? 1 : 0;
        LocalizedStrings.detectLanguage(language);
        LocalizedStrings.loadUiLabels(language);
        canvas = new AboutScreen();
        MsnUtils.getDisplay().setCurrent(canvas);
        canvas.repaint();
        canvas.serviceRepaints();
        timer = new Timer();
        // One-shot task, run once after 2000 ms.
        timer.schedule(new RefreshTask(this), 2000L);
    }

    // Loads the main application and frees the about screen
    public final void releaseResources() {
        // Cancelling stops the pending task from firing after this point.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        LocalizedStrings.loadAll(LocalizedStrings.getLanguage());
        active = true;
        engine = new ContactStore();
        engine.start();
        if (canvas != null) {
            AboutScreen screen = canvas;
            // Clearing each field frees the images and texts even while the screen object is still
            // referenced.
            screen.font = null;
            screen.aboutBanner = null;
            screen.splashImage = null;
            screen.bannerTop = null;
            screen.bannerBottom = null;
            screen.resourceSheet = null;
            screen.titleBar = null;
            screen.softkeyBar = null;
            screen.barFill = null;
            screen.title = null;
            screen.message = null;
            screen.lines = null;
            canvas = null;
        }
    }

    // Fills the about screen with the brand texts
    public final void applyBrand() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        LocalizedStrings.loadXmsnLabels(language);
        String brand = MsnUtils.getMidlet().getAppProperty("Brand");
        // Substitutes the Brand application property for each <%Brand%> placeholder.
        String version = MsnUtils.replaceAll(LocalizedStrings.xmsnLabels[54], "<%Brand%>", brand);
        String author = MsnUtils.replaceAll(LocalizedStrings.xmsnLabels[55], "<%Brand%>", brand);
        String title = LocalizedStrings.uiLabels[31];
        AboutScreen screen = canvas;
        screen.showingTitle = true;
        screen.title = title;
        screen.message = version;
        // Wrap width is the screen width minus its margin; canvas must be non-null here.
        screen.lines = MsnUtils.wrapText(author, screen.font, screen.getWidth() - screen.margin);
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public void destroyApp(boolean unconditional) {
        if (engine != null) {
            // Statistics are saved only when a client exists and its startTime is nonzero.
            if (ContactStore.client != null && ContactStore.client.startTime != 0L) {
                ContactStore.client.saveStatistics();
            }
            ContactStore.shutdown();
        }
        active = false;
    }

    public static void quitApp() {
        // A second call finds active false and does nothing.
        if (active) {
            active = false;
            instance.destroyApp(true);
            instance.notifyDestroyed();
            instance = null;
        }
    }

}
