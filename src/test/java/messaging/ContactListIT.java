package messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import messaging.text.Task;

/**
 * Job 3: behind a paid verdict sign-in completes, and the contact list shows the groups page by page and each
 * contact's presence: the online ones in their group with the icon of their status, the others on the Offline page;
 * Details names the status.
 */
public class ContactListIT extends MidletCase {

    // list icons (the art is placeholders): 3 busy, 1 offline
    private static final int BUSY = 3, OFFLINE = 1;


    @Test
    public void signInShowsTheGroupsAndEachContactsPresence() throws Exception {
        standIn = Online.standIn(true);
        // alice's list on the server: bob (busy) and carol (never signed in), both in her first group
        Online.contactList(standIn, "alice@example.com", new String[] {"bob@example.com", "carol@example.com"});
        Peer bob = new Peer(standIn).signIn("bob@example.com");
        bob.send(Task.create(240, (byte) 23, false));
        Thread.sleep(300);

        e = Emulator.startAtSignIn(home.getRoot());
        Online.signIn(e, "alice", "secret1");
        String friends = e.waitFor("bob@example.com", 5000);
        assertFalse(friends, friends.contains("carol"));
        assertArrayEquals(new int[] {BUSY}, icons());
        e.shot("contacts_friends");
        e.key(Emulator.RIGHT_SOFT);
        String details = Emulator.flat(e.waitFor("Status:", 3000));
        assertTrue(details, details.contains("E-mail: bob@example.com Status: Busy"));
        e.shot("contacts_details");
        e.key(Emulator.RIGHT_SOFT);

        e.waitFor("Friends", 3000);
        e.key(Emulator.RIGHT);
        String family = e.waitFor("Family", 3000);
        assertFalse(family, family.contains("@"));
        e.key(Emulator.RIGHT);
        String offline = e.waitFor("Offline", 3000);
        assertTrue(offline, offline.contains("carol@example.com") && !offline.contains("bob"));
        assertArrayEquals(new int[] {OFFLINE}, icons());
        e.shot("contacts_offline");
        bob.close();
    }

    private int[] icons() throws Exception {
        return (int[]) Emulator.get(Emulator.get(e.get("messaging.ContactStore", "client"), "activeList"), "icons");
    }
}
