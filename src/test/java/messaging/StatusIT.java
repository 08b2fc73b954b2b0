package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.wbxml.dom.WbxmlNode;
import messaging.text.Task;

/**
 * Job 4: my status and my display name (Menu > My status: the status list, the name editor, Save) reach the server,
 * and a contact that has me in its list is told.
 */
public class StatusIT extends MidletCase {

    private Peer bob;

    @Before
    public void signIn() throws Exception {
        standIn = Online.standIn(true);
        e = Emulator.startAtSignIn(home.getRoot());
        Online.signIn(e, "alice", "secret1");
        bob = new Peer(standIn).signIn("bob@example.com");
        Online.addContact(e, "bob");
        bob.ask(Task.create(1, "alice@example.com", new int[0]));
        assertEquals(22, presenceSeenByBob()); // mc:status online
    }

    @After
    public void closePeer() throws Exception {
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void statusAndNameReachTheServerAndAContact() throws Exception {
        // the list: display name, the name, "Status", then online .. out to lunch, appear offline; the headings
        // are passed over, so four steps down from the name is "Away"
        chooseStatus(4, "status_away");
        assertTrue(standIn.requests("alice@example.com").toString(), waitForRequest("presence away"));
        assertEquals(25, presenceSeenByBob()); // mc:status away

        e.menu("My status");
        e.key(Emulator.FIRE);
        e.type("Display name:", "Alice Liddell");
        e.command("OK");
        e.waitFor("Alice Liddell", 3000);
        e.shot("status_name");
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("Your changes have been saved.", 5000);
        e.shot("status_saved");
        e.key(Emulator.LEFT_SOFT);
        assertTrue(standIn.requests("alice@example.com").toString(), waitForRequest("rename Alice Liddell"));
        // each Save sends the name, so bob was told the old one first; fails on the socket's time-out
        while (!"Alice Liddell".equals(WbxmlNode.findChild(bobsNotice(7), 1, 6).getText())) {
            // an earlier notice
        }
    }

    @Test
    public void appearOfflineCancelAndAnEmptyName() throws Exception {
        List<String> before = sent();
        // Cancel sends nothing
        e.menu("My status");
        e.key(Emulator.DOWN);
        e.key(Emulator.RIGHT_SOFT);
        e.waitFor("Friends", 3000);
        // an empty name is not sent: Save has nothing to save and stays
        e.menu("My status");
        e.key(Emulator.FIRE);
        e.type("Display name:", "");
        e.command("OK");
        e.key(Emulator.LEFT_SOFT);
        String shown = e.waitFor("Out to lunch", 3000);
        assertFalse(shown, shown.contains("saved"));
        e.key(Emulator.RIGHT_SOFT);
        assertEquals(before, sent());

        // "Appear offline", the last entry: the server and bob see offline, and alice stays signed in
        chooseStatus(7, "status_appear_offline");
        assertTrue(standIn.requests("alice@example.com").toString(), waitForRequest("presence offline"));
        assertEquals(21, presenceSeenByBob()); // mc:status offline
        e.waitFor("Friends", 3000);
        assertFalse(standIn.requests("alice@example.com").contains("sign-out"));
    }

    /** My status: the entry this many steps down from the name, saved. */
    private void chooseStatus(int steps, String shot) throws Exception {
        e.menu("My status");
        e.waitFor("Out to lunch", 3000);
        for (int i = 0; i < steps; i++) {
            e.key(Emulator.DOWN);
        }
        e.shot(shot);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("Your changes have been saved.", 5000);
        e.key(Emulator.LEFT_SOFT);
    }

        private boolean waitForRequest(String request) throws Exception {
        for (int i = 0; i < 50 && !standIn.requests("alice@example.com").contains(request); i++) {
            Thread.sleep(100);
        }
        return standIn.requests("alice@example.com").contains(request);
    }

    /** What alice sent, without the keep-alive pings. */
    private List<String> sent() {
        List<String> requests = standIn.requests("alice@example.com");
        requests.removeAll(Collections.singleton("ping"));
        return requests;
    }

    /** The status bob is told alice has (presence notice: one child per status with the contact ids). */
    private int presenceSeenByBob() throws Exception {
        return bobsNotice(13).firstChild().getAttribute("mc:status").getCode();
    }

    /** Bob's next contact notice with this data tag (13 presence, 7 contact changed). */
    private WbxmlNode bobsNotice(int tag) throws Exception {
        while (true) {
            WbxmlNode data = bob.await(11, 30).getBody().firstChild().firstChild().firstChild();
            if (data.tagId == tag) {
                return data;
            }
        }
    }
}
