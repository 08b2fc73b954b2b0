package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


/** Job 7: a message to an address that is not in the contact list (Menu > Send message: address form, conversation). */
public class SendToAddressIT extends MidletCase {

    private Peer dave;

    @Before
    public void signIn() throws Exception {
        dave = aliceAnd("dave@example.com");
    }

    @After
    public void closePeer() throws Exception {
        dave.close();
    }

    @Test
    public void messageToAnAddressOutsideTheList() throws Exception {
        send("dave@example.com", "hello dave");
        String shown = e.waitFor("hello dave", 5000);
        assertTrue(shown, shown.contains("alice@example.com says:"));
        // dave's address, or the bracketed list of those in the call once his joining comes in on this screen
        String title = e.current().getTitle();
        assertTrue(title, title.equals("dave@example.com") || title.equals("[dave@example.com]"));
        e.shot("address_conversation");
        // the text shows at once; it goes out when the call is open
        for (int i = 0; i < 50 && calls().size() < 2; i++) {
            Thread.sleep(100);
        }
        assertEquals(Arrays.asList("open call dave@example.com", "message 1 hello dave"), calls());
        assertEquals(Collections.singletonList("alice@example.com: hello dave"), relayedToDave());
    }

    @Test
    public void noAddressNoTextNoOneThere() throws Exception {
        // no valid address: refused, nothing sent
        send("dave", "hello");
        e.waitFor("Invalid e-mail address:", 3000);
        e.key(Emulator.RIGHT_SOFT);
        // no text: the form stays; Back leaves it
        send("dave@example.com", "");
        assertEquals("Send message", e.current().getTitle());
        e.shot("address_form");
        e.command("Back");
        assertFalse(e.current() instanceof Form);
        // an address no one is signed in with: the call is refused and the conversation says so
        send("zed@example.com", "anyone there?");
        e.waitFor("could not be", 5000);
        e.shot("address_undelivered");
        // (the call may be asked for twice: the message can find it refused already)
        assertEquals(Collections.singleton("open call zed@example.com"), new HashSet<String>(calls()));
        assertEquals(Collections.emptyList(), relayedToDave());
    }

    private void send(String address, String text) throws Exception {
        e.menu("Send message");
        e.type("To:", address);
        e.type("Message:", text);
        e.command("Send");
    }

    private List<String> relayedToDave() throws Exception {
        Thread.sleep(500);
        return standIn.relayed("dave@example.com");
    }

    /** The calls alice asked to open and the messages she sent in them. */
    private List<String> calls() {
        List<String> calls = standIn.requests("alice@example.com");
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (!calls.get(i).startsWith("open call") && !calls.get(i).startsWith("message")) {
                calls.remove(i);
            }
        }
        return calls;
    }
}
