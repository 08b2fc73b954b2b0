package messaging;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import standin.StandIn;

/** Base of the tests that run the MIDlet: its home folder, and the MIDlet and stand-in stopped after each test. */
public abstract class MidletCase {

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    protected Emulator e;
    protected StandIn standIn;

    /** A paid stand-in with the peer signed in at it, then alice signed in at the MIDlet; returns the peer. */
    protected Peer aliceAnd(String peer) throws Exception {
        standIn = Online.standIn(true);
        Peer other = new Peer(standIn).signIn(peer);
        e = Emulator.startAtSignIn(home.getRoot());
        Online.signIn(e, "alice", "secret1");
        return other;
    }

    /** alice signed in with bob, signed in too, in her list, and her conversation with bob open; returns bob. */
    protected Peer chatWithBob() throws Exception {
        standIn = Online.standIn(true);
        Online.contactList(standIn, "alice@example.com", new String[] {"bob@example.com"});
        Peer bob = new Peer(standIn).signIn("bob@example.com");
        e = Emulator.startAtSignIn(home.getRoot());
        Online.signIn(e, "alice", "secret1");
        e.waitFor("bob@example.com", 5000);
        e.key(Emulator.FIRE);
        e.waitFor("Send", 5000);
        return bob;
    }

    /** Writes the text in the open conversation's editor (Menu > Edit message). */
    protected void write(String text) throws Exception {
        e.menu("Edit message");
        e.type("Message:", text);
        e.command("OK");
    }

    @After
    public void stopMidlet() throws Exception {
        if (e != null) {
            e.stop();
        }
        if (standIn != null) {
            standIn.stop();
        }
    }
}
