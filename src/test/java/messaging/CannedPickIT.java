package messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;


/**
 * Job 8 in a conversation: a canned message picked from the list (Select, or its digit key) goes into the message at
 * the cursor, after what is written there already (an emoticon too), and is sent with it.
 */
public class CannedPickIT extends MidletCase {

    @Test
    public void aCannedMessageIsPickedAndSent() throws Exception {
        Peer bob = chatWithBob();

        // "Hi :) " written, then the second canned message (Yes) selected and sent with it
        write("Hi :) ");
        e.menu("Canned messages");
        e.waitFor("Canned messages", 3000);
        e.key(Emulator.DOWN);
        e.shot("canned_pick");
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("Yes", 3000);
        e.key(Emulator.FIRE);
        e.waitFor("alice@example.com says:", 3000);

        // the ninth by its digit key
        e.menu("Canned messages");
        e.waitFor("Canned messages", 3000);
        e.key('9');
        e.waitFor("Where are you?", 3000);
        e.key(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals("[alice@example.com: Hi :) Yes, alice@example.com: Where are you?]",
                standIn.relayed("bob@example.com").toString());
        e.shot("canned_sent");
        bob.close();
    }
}
