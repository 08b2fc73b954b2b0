package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import messaging.text.Link;
import messaging.text.Task;


/**
 * Job 5: add a contact, delete it (with and without "also block"), block and unblock it, from the contact list's
 * menu; the popups tell the result and the server's list changes.
 */
public class ContactsIT extends MidletCase {

    private Peer bob;

    @Before
    public void signIn() throws Exception {
        bob = aliceAnd("bob@example.com");
    }

    @After
    public void closePeer() throws Exception {
        bob.close();
    }

    @Test
    public void addBlockUnblockAndDelete() throws Exception {
        Online.addContact(e, "bob");
        e.waitFor("bob@example.com", 3000);
        e.shot("contacts_added");

        e.menu("Block");
        e.waitFor("Block this contact:", 3000);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("bob@example.com has been", 5000);
        e.waitFor("blocked.", 1000);
        e.key(Emulator.LEFT_SOFT);
        // a blocked contact: its menu entry is Unblock
        e.key(Emulator.LEFT_SOFT);
        String menu = e.waitFor("Unblock", 3000);
        e.shot("contacts_blocked");
        e.key(Emulator.RIGHT_SOFT);
        e.menu("Unblock");
        e.waitFor("Unblock this contact:", 3000);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("unblocked.", 5000);
        e.key(Emulator.LEFT_SOFT);
        e.key(Emulator.LEFT_SOFT);
        menu = e.waitFor("Block", 3000);
        assertFalse(menu, menu.contains("Unblock"));
        e.key(Emulator.RIGHT_SOFT);

        e.menu("Delete contact");
        e.waitFor("bob@example.com", 3000);
        e.command("OK");
        e.waitFor("deleted.", 5000);
        e.shot("contacts_deleted");
        e.key(Emulator.LEFT_SOFT);
        String list = e.waitFor("Friends", 3000);
        assertFalse(list, list.contains("bob@example.com"));

        // again, with "also block"
        Online.addContact(e, "bob");
        e.menu("Delete contact");
        ((ChoiceGroup) ((Form) e.current()).get(2)).setSelectedIndex(0, true);
        e.command("OK");
        e.waitFor("deleted and blocked.", 5000);
        e.key(Emulator.LEFT_SOFT);
        list = e.waitFor("Friends", 3000);
        assertFalse(list, list.contains("bob@example.com"));

        // a delete names the contact by its id: bob, the first account, has id 1
        assertEquals(Arrays.asList("add bob@example.com", "block bob@example.com", "allow bob@example.com",
                "delete 1", "add bob@example.com", "block bob@example.com", "delete 1"), changes());
    }

    @Test
    public void addingWhatCannotBeAdded() throws Exception {
        // no valid address: refused on the form, nothing sent
        e.menu("Add contact");
        e.choose("E-mail domain", 2, true);
        e.command("Select");
        e.type("E-mail address:", "bob");
        e.command("OK");
        e.waitFor("Invalid e-mail address:", 3000);
        e.shot("contacts_invalid");
        e.key(Emulator.RIGHT_SOFT);
        assertEquals(Collections.emptyList(), changes());

        // the server refuses my own address and one already in the list
        Online.addContact(e, "bob");
        Online.askToAdd(e, "bob");
        e.waitFor("already in your", 5000);
        e.shot("contacts_duplicate");
        e.key(Emulator.LEFT_SOFT);
        Online.askToAdd(e, "alice");
        e.waitFor("The service refused the request.", 5000);
        e.key(Emulator.LEFT_SOFT);
        String list = e.waitFor("bob@example.com", 3000);
        assertFalse(list, list.contains("alice@example.com"));
        assertEquals(Arrays.asList("add bob@example.com", "add bob@example.com", "add alice@example.com"), changes());
    }

    @Test
    public void detailsShowTheContactChosenAfterAMessageLeftThem() throws Exception {
        Peer carol = new Peer(standIn).signIn("carol@example.com");
        Online.addContact(e, "bob");
        Online.addContact(e, "carol");
        e.key(Emulator.RIGHT_SOFT); // bob's details
        e.waitFor("E-mail:", 3000);
        // bob writes while they show; alice reads it, goes back to her list and asks for carol's details
        Link call = new Link(bob.ask(Task.forDevice(new messaging.text.Device("alice@example.com"), 0, null))
                .getSessionId());
        bob.send(Task.create(call, 65001, "Hi"));
        e.waitFor("Read", 5000);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("says:", 3000);
        e.key(Emulator.RIGHT_SOFT);
        e.key(Emulator.DOWN);
        e.key(Emulator.RIGHT_SOFT);
        String details = Emulator.flat(e.waitFor("E-mail:", 3000));
        assertTrue(details, details.contains("E-mail: carol@example.com"));
        carol.close();
    }

    /** What alice asked of her contact list: adds, blocks, allows and deletes. */
    private List<String> changes() throws Exception {
        Thread.sleep(500);
        List<String> changes = standIn.requests("alice@example.com");
        for (int i = changes.size() - 1; i >= 0; i--) {
            if (!changes.get(i).matches("(add|block|allow|delete) .*")) {
                changes.remove(i);
            }
        }
        return changes;
    }
}
