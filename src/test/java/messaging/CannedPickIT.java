package messaging;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import messaging.text.Task;
import standin.StandIn;

/**
 * Job 8 in a conversation: a canned message picked from the list (Select, or its digit key) goes into the message at
 * the cursor, after what is written there already (an emoticon too), and is sent with it.
 */
public class CannedPickIT {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    private Emulator e;
    private StandIn standIn;

    @After
    public void stop() throws Exception {
        if (e != null) {
            e.stop();
        }
        if (standIn != null) {
            standIn.stop();
        }
    }

    @Test
    public void aCannedMessageIsPickedAndSent() throws Exception {
        standIn = Online.standIn(true);
        Peer alice = new Peer(standIn).signIn("alice@example.com");
        alice.ask(Task.create(1, "bob@example.com", new int[0]));
        alice.close();
        Peer bob = new Peer(standIn).signIn("bob@example.com");
        e = Emulator.startAtSignIn(home.getRoot());
        Online.signIn(e, "alice", "secret1");
        e.waitFor("bob@example.com", 5000);
        e.key(Emulator.FIRE);
        e.waitFor("Send", 5000);

        // "Hi :) " written, then the second canned message (Yes) selected and sent with it
        e.menu("Edit message");
        e.type("Message:", "Hi :) ");
        e.command("OK");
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
