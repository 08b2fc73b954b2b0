package messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8 without the server: the canned messages are edited and the edits kept across a restart. Their only entry
 * is the conversation menu, and picking one puts it into the conversation's message: both need a signed-in
 * session, so this test runs the conversation menu's command itself.
 */
public class CannedIT extends MidletCase {

    @Test
    public void editedCannedMessagesAreKeptAcrossARestart() throws Exception {
        e = Emulator.startAtSignIn(home.getRoot());
        String[] defaults = open();
        // the middle key (Edit) edits the selected one in a text box; Save keeps it
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        e.type(null, "See you at noon");
        e.command(e.label(14));
        e.waitFor("2.\nSee you at noon\n", 3000);
        e.shot("canned_edited");
        e.key(Emulator.RIGHT_SOFT);
        e.waitFor(e.label(0xc4), 3000);

        e.stop();
        e = Emulator.startAtSignIn(home.getRoot());
        open();
        String shown = e.waitFor("2.\nSee you at noon\n", 3000);
        assertFalse(shown, shown.contains("2.\n" + defaults[1] + "\n"));
        assertTrue(shown, shown.contains("1.\n" + defaults[0] + "\n") && shown.contains("0.\n" + defaults[9] + "\n"));
    }

    // The conversation menu's Canned messages command ('\u00fa' on the left soft key).
    private String[] open() throws Exception {
        Object controller = e.get("messaging.ContactStore", "client");
        Emulator.call(controller, "processCommand", Integer.valueOf((1 << 16) + '\u00fa'), Integer.valueOf(0));
        e.waitFor(e.label('\u00fa'), 3000);
        return (String[]) e.get("messaging.LocalizedStrings", "cannedMessages");
    }
}
