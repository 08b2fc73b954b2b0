package messaging;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletTimer;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the built MIDlet (target/messaging.jad) in MicroEmulator without a window, presses its keys and
 * reads what its screen shows. The MIDlet's classes live in the emulator's MIDlet class loader, so its members are
 * reached by reflection.
 */
public final class Emulator {

    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts the MIDlet with its record stores under home (kept across starts with the same home). */
    public static Emulator start(File home) throws Exception {
        System.setProperty("java.awt.headless", "true");
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("microedition.locale", "en");
        // the emulator keeps the first home it saw; forget it so that this start uses home
        Field meHome = Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, null);
        startTimerNudge();
        Headless.main(new String[] {"--rms", "file", new File("target/messaging.jad").getAbsolutePath()});
        // startApp may still be running: wait until the display shows the new MIDlet's first screen
        Emulator e = new Emulator();
        for (int i = 0; i < 100 && !e.shownByMIDlet(); i++) {
            Thread.sleep(50);
        }
        return e;
    }

    private static Thread timerNudge;

    /**
     * The emulator runs the MIDlet's java.util.Timer as its own MIDletTimer, whose thread can miss the wake-up of a
     * task scheduled while it is between two waits and then waits for ever (the splash that never goes on, a menu
     * that never opens). A daemon thread wakes every such timer now and then; a timer woken early waits again.
     */
    private static synchronized void startTimerNudge() throws Exception {
        if (timerNudge != null) {
            return;
        }
        final Field midlets = MIDletTimer.class.getDeclaredField("midlets");
        final Field tasks = MIDletTimer.class.getDeclaredField("tasks");
        midlets.setAccessible(true);
        tasks.setAccessible(true);
        timerNudge = new Thread("timer nudge") {
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(250);
                        Object[] contexts = ((Map) midlets.get(null)).values().toArray();
                        for (int i = 0; i < contexts.length; i++) {
                            Object[] timers = ((Map) contexts[i]).keySet().toArray();
                            for (int j = 0; j < timers.length; j++) {
                                Object list = tasks.get(timers[j]);
                                synchronized (list) {
                                    list.notifyAll();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // a map changed while it was read: the next round reads it again
                    }
                }
            }
        };
        timerNudge.setDaemon(true);
        timerNudge.start();
    }

    private boolean shownByMIDlet() {
        Displayable shown = MIDletBridge.getMIDletAccess() == null ? null : current();
        return shown != null && shown.getClass().getClassLoader() == MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
    }

    /** Starts the MIDlet and accepts the disclaimer if it is asked; returns on the sign-in screen. */
    public static Emulator startAtSignIn(File home) throws Exception {
        Emulator e = start(home);
        boolean accepted = false;
        for (int i = 0; i < 100 && !e.current().getClass().getName().endsWith("ChatCanvas"); i++) {
            if (!accepted && Boolean.TRUE.equals(get(e.current(), "showingTitle"))) {
                e.key(LEFT_SOFT);
                accepted = true;
            }
            Thread.sleep(100);
        }
        e.waitFor(e.label(0xc4), 5000);
        return e;
    }

    /** Ends the MIDlet as the phone does when the user leaves it. */
    public void stop() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
        MIDletBridge.notifyDestroyed();
    }

    public void key(int code) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(code);
        display.keyReleased(code);
        settle();
        Thread.sleep(150);
    }

    /** Waits until the MIDlet has handled the key and command events queued so far. */
    private void settle() throws InterruptedException {
        settle(null);
    }

    /** Runs the task on the emulator's event thread after the events queued so far, and waits for it. */
    private void settle(final Runnable task) throws InterruptedException {
        final boolean[] handled = new boolean[1];
        display().getDisplay().callSerially(new Runnable() {
            public void run() {
                try {
                    if (task != null) {
                        task.run();
                    }
                } finally {
                    synchronized (handled) {
                        handled[0] = true;
                        handled.notifyAll();
                    }
                }
            }
        });
        synchronized (handled) {
            for (int i = 0; i < 100 && !handled[0]; i++) {
                handled.wait(100);
            }
        }
    }

    /** Opens the canvas menu with the left soft key and chooses the entry with this label. */
    public void menu(String label) throws Exception {
        key(LEFT_SOFT);
        Vector commands = (Vector) get(current(), "commands");
        int row = 0;
        for (int i = 0; i < commands.size(); i++) {
            int code = ((Integer) commands.elementAt(i)).intValue();
            if (code >> 16 != 1) {
                continue;
            }
            if (label.equals(label(code))) {
                for (int j = 0; j < row; j++) {
                    key(DOWN);
                }
                key(LEFT_SOFT);
                Thread.sleep(300);
                return;
            }
            row++;
        }
        throw new AssertionError("no menu entry " + label + " in:\n" + text());
    }

    /**
     * The label the canvas draws for a command code, as MsnUtils.lookupCharString reads it (fields only: after a
     * few Method.invoke calls on a MIDlet class the JVM defines an accessor the MIDlet class loader cannot link).
     */
    public String label(int code) throws Exception {
        char c = (char) code;
        return ((String[]) get("messaging.LocalizedStrings", c < 1024 ? "uiLabels" : "popIdStrings"))[c % 1024];
    }

    /** Chooses the command with this label on the current form, as its soft key does. */
    public void command(String label) throws Exception {
        Displayable shown = current();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(shown);
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                display().commandAction(c, shown);
                settle();
                Thread.sleep(300);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + shown.getTitle());
    }

    /** Types into the text box, or into the form's text field with this label. */
    public void type(String label, String text) {
        Displayable shown = current();
        if (shown instanceof TextBox) {
            ((TextBox) shown).setString(text);
            return;
        }
        ((TextField) item(label)).setString(text);
    }

    /** Ticks or clears an entry of the form's choice group with this label. */
    public void choose(String label, int index, boolean selected) {
        ((ChoiceGroup) item(label)).setSelectedIndex(index, selected);
    }

    private Item item(String label) {
        Form form = (Form) current();
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return form.get(i);
            }
        }
        throw new AssertionError("no field " + label + " on " + form.getTitle());
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Every text the current screen draws, one per line. */
    public String text() throws InterruptedException {
        return paint().text.toString();
    }

    /** A property of the built JAD (target/messaging.jad). */
    public static String jad(String key) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader("target/messaging.jad"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.startsWith(key + ":")) {
                    return line.substring(key.length() + 1).trim();
                }
            }
            throw new AssertionError("no " + key + " in the JAD");
        } finally {
            in.close();
        }
    }

    /** The text with every run of white space (line breaks of wrapped text too) as one space. */
    public static String flat(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    /** Waits until the screen shows the text; fails with what it shows instead. */
    public String waitFor(String wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        String shown = text();
        while (shown.indexOf(wanted) < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen does not show \"" + wanted + "\" but:\n" + shown);
            }
            Thread.sleep(100);
            shown = text();
        }
        return shown;
    }

    /** Saves the screen as target/screens/name.png. */
    public void shot(String name) throws Exception {
        Recorder r = paint();
        BufferedImage out = new BufferedImage(r.image.getWidth(), r.image.getHeight(), BufferedImage.TYPE_INT_RGB);
        out.getGraphics().drawImage(r.image.getImage(), 0, 0, null);
        File dir = new File("target/screens");
        dir.mkdirs();
        ImageIO.write(out, "png", new File(dir, name + ".png"));
    }

    /** A static field of one of the MIDlet's classes. */
    public Object get(String className, String field) throws Exception {
        Field f = midletClass(className).getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A field of one of the MIDlet's objects. */
    public static Object get(Object target, String field) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // declared higher up
            }
        }
        throw new NoSuchFieldException(field);
    }

    /** Calls a method of one of the MIDlet's objects by name and argument count. */
    public static Object call(Object target, String name, Object... args) throws Exception {
        for (Class c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    public Class midletClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    // Painted on the event thread, where the emulator paints: a paint of the test's beside one of its own mixed the
    // two (the disclaimer's line counter is a field of its screen)
    private Recorder paint() throws InterruptedException {
        final Recorder r = new Recorder(new J2SEMutableImage(176, 220));
        settle(new Runnable() {
            public void run() {
                display().paint(r);
            }
        });
        return r;
    }

    /** Records every text drawn while passing each call on to a real image's Graphics. */
    private static final class Recorder extends Graphics {
        final J2SEMutableImage image;
        final Graphics g;
        final StringBuffer text = new StringBuffer();

        Recorder(J2SEMutableImage image) {
            this.image = image;
            this.g = image.getGraphics();
        }

        public void drawChar(char c, int x, int y, int a) { text.append(c).append('\n'); g.drawChar(c, x, y, a); }
        public void drawChars(char[] c, int o, int l, int x, int y, int a) { text.append(c, o, l).append('\n'); g.drawChars(c, o, l, x, y, a); }
        public void drawString(String s, int x, int y, int a) { text.append(s).append('\n'); g.drawString(s, x, y, a); }
        public void drawSubstring(String s, int o, int l, int x, int y, int a) { text.append(s, o, o + l).append('\n'); g.drawSubstring(s, o, l, x, y, a); }
        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void drawArc(int x, int y, int w, int h, int s, int e) { g.drawArc(x, y, w, h, s, e); }
        public void drawImage(Image i, int x, int y, int a) { g.drawImage(i, x, y, a); }
        public void drawLine(int a, int b, int c, int d) { g.drawLine(a, b, c, d); }
        public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
        public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
        public void fillArc(int x, int y, int w, int h, int s, int e) { g.fillArc(x, y, w, h, s, e); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
        public void fillTriangle(int a, int b, int c, int d, int e, int f) { g.fillTriangle(a, b, c, d, e, f); }
        public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
        public void drawRGB(int[] rgb, int o, int s, int x, int y, int w, int h, boolean p) { g.drawRGB(rgb, o, s, x, y, w, h, p); }
        public void copyArea(int x, int y, int w, int h, int dx, int dy, int a) { g.copyArea(x, y, w, h, dx, dy, a); }
        public int getBlueComponent() { return g.getBlueComponent(); }
        public int getGreenComponent() { return g.getGreenComponent(); }
        public int getRedComponent() { return g.getRedComponent(); }
        public int getGrayScale() { return g.getGrayScale(); }
        public int getColor() { return g.getColor(); }
        public int getDisplayColor(int c) { return g.getDisplayColor(c); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public Font getFont() { return g.getFont(); }
        public int getStrokeStyle() { return g.getStrokeStyle(); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public void setColor(int c) { g.setColor(c); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public void setFont(Font f) { g.setFont(f); }
        public void setGrayScale(int v) { g.setGrayScale(v); }
        public void setStrokeStyle(int s) { g.setStrokeStyle(s); }
        public void translate(int x, int y) { g.translate(x, y); }
    }
}
