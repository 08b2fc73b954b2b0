/*
 * Each test builds one widget directly (an EditSession, ScrollableList or TextItem) and checks a
 * single behaviour, reading or setting private fields such as inputMode and charOffsets by
 * reflection. The class setup must run first: it installs the J2SE device in headless AWT mode and
 * gives MsnUtils an 8 by 8 scroll image.
 */
package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.EmulatorContext;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/** Widgets without a screen: MicroEmulator's default device gives them fonts and images. */
public class WidgetTest {

    @BeforeClass
    public static void device() throws Exception {
        System.setProperty("java.awt.headless", "true");
        // Headless keeps its EmulatorContext in a private field, so it is read by reflection from
        // a fresh instance and handed to DeviceImpl.create.
        EmulatorContext context = (EmulatorContext) field(Headless.class, "context").get(new Headless());
        DeviceFactory.setDevice(DeviceImpl.create(context, WidgetTest.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        MsnUtils.scrollImage = Image.createImage(8, 8);
    }

    private static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    // An edit box with an input line; its controller is a bare ChatController (no screen)
    private static EditSession editor() throws Exception {
        Class unsafe = Class.forName("sun.misc.Unsafe");
        Object u = field(unsafe, "theUnsafe").get(null);
        // allocateInstance makes the controller without running any constructor, so all its fields
        // keep their default null, zero or false values.
        ChatController controller = (ChatController) unsafe.getMethod("allocateInstance", Class.class).invoke(u, ChatController.class);
        EditSession s = new EditSession(176, 200, 20, null, true, controller, true, false);
        s.clear();
        return s;
    }

    @Test
    public void theSameDigitTwiceIn123ModeGivesTwoDigits() throws Exception {
        EditSession s = editor();
        field(EditSession.class, "inputMode").setInt(s, 3);
        s.handleKey('5');
        s.handleKey('5');
        s.commitPendingChar();
        assertEquals("55", s.getText());
    }

    @Test
    public void caretOffsetsFollowNewTextOfTheSameLength() throws Exception {
        EditSession s = editor();
        s.setContent("WWW", new Vector(), 0);
        s.setContent("iii", new Vector(), 0);
        // Index 3 is the offset after the third character; it must equal the width of the narrow
        // new text, not the width of the wider text set before it.
        assertEquals(MsnUtils.defaultFont.stringWidth("iii"), ((int[]) field(EditSession.class, "charOffsets").get(s))[3]);
    }

    @Test
    public void aFocusedBorderTakesTheChosenColor() {
        final int[] drawn = new int[1];
        // Records the colour in force when drawRect runs; the font getter returns null and the
        // font setter does nothing.
        Graphics g = new Graphics() {
            int color;
            public void setColor(int rgb) { color = rgb; }
            public int getColor() { return color; }
            public void drawRect(int x, int y, int w, int h) { drawn[0] = color; }
            public Font getFont() { return null; }
            public void setFont(Font f) { }
        };
        ScrollableList list = new ScrollableList(0, 0, 100, 100);
        list.selected = true;
        list.setBorderColor(0xFF0000);
        list.drawBorder(g, 0, 0, 10, 10);
        assertEquals(0xFF0000, drawn[0]);
    }

    @Test
    public void aKeyOnAnEmptyListIsIgnored() {
        // Passes as long as handling the key on a list with no items throws nothing.
        new ScrollableList(0, 0, 100, 100).handleKey(-5);
    }

    @Test
    public void anItemEndingBelowTheListKeepsTheSelection() {
        TextItem item = new TextItem(null, 0, 20, 100, 100, null, null, (byte) 0, false, TextItem.TYPE_TEXT);
        assertFalse(item.intersectsSpan(30, 80));
    }
}
