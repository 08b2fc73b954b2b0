package messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Ignore;
import org.junit.Test;

/**
 * A soft key runs the command it is labelled with. Needs the MIDlet running in this class loader
 * (Display, RMS, the /lang and /res resources) past the disclaimer, so that ContactStore.client is
 * the live ChatController showing its canvas.
 */
public class ChatCanvasTest {

    @Ignore("needs the MIDlet running: run in the emulator harness")
    @Test
    public void softKeyReachesItsCommand() {
        ChatController controller = ContactStore.client;
        ChatCanvas canvas = controller.canvas;
        canvas.clearCommands();
        // Help on the right soft key, Settings alone on the left one
        canvas.addCommand('\u0003', (byte) 4);
        canvas.addCommand('\u000b', (byte) 1);
        assertEquals(LocalizedStrings.uiLabels[3], MsnUtils.lookupCharString(MsnUtils.combineCodePoint('\u0003', (byte) 4)));

        canvas.keyPressed(-7);
        assertEquals(6, controller.getScreenId());

        canvas.clearCommands();
        canvas.addCommand('\u000b', (byte) 1);
        canvas.keyPressed(-6);
        assertEquals(8, controller.getScreenId());
    }
}
