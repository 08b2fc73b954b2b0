package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import messaging.text.Link;
import messaging.text.Task;

/**
 * Job 13: incoming notices: a contact's presence, a contact request (the "has added you" alert), a sign-out by the
 * server and a sign-in elsewhere; sound and vibration on a new message as the settings say.
 */
public class NoticesIT extends MidletCase {

    /**
     * bob is shared by every test and is closed after each one.
     */
    private Peer bob;

    @Before
    public void signIn() throws Exception {
        bob = aliceAnd("bob@example.com");
        Online.addContact(e, "bob");
        e.waitFor("bob@example.com", 3000);
    }

    @After
    public void closePeer() throws Exception {
        bob.close();
    }

    @Test
    public void presenceChangesAndAContactRequest() throws Exception {
        bob.send(Task.create(240, (byte) 25, false)); // away
        // The pause gives the MIDlet time to take the presence packet before Details is opened.
        Thread.sleep(1000);
        e.key(Emulator.RIGHT_SOFT); // Details
        e.waitFor("Away", 3000);
        e.shot("notice_away");
        e.key(Emulator.RIGHT_SOFT);
        bob.send(Task.createSignOut()); // signs out
        Thread.sleep(1000);
        String friends = e.waitFor("Friends", 3000);
        // Once bob has signed out, he must no longer show among the Friends.
        assertFalse(friends, friends.contains("bob@example.com"));
        // Two presses to the right move from Friends to the Offline list, where bob must show.
        e.key(Emulator.RIGHT);
        e.key(Emulator.RIGHT);
        e.waitFor("Offline", 3000);
        e.waitFor("bob@example.com", 3000);
        e.shot("notice_offline");

        Peer carol = new Peer(standIn).signIn("carol@example.com");
        // carol sends the same add request that Online.contactList uses, and alice's MIDlet shows
        // it as a contact request.
        carol.ask(Task.create(1, "alice@example.com", new int[0]));
        e.waitFor("carol@example.com has added", 5000);
        e.shot("notice_request");
        e.key(Emulator.LEFT_SOFT); // Add
        e.waitFor("added to your contact list.", 5000);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("up to date", 5000);
        e.key(Emulator.LEFT_SOFT);
        assertTrue(standIn.requests("alice@example.com").contains("add carol@example.com"));
        carol.close();

        // declined (Block): dave is added, blocked and dropped
        Peer dave = new Peer(standIn).signIn("dave@example.com");
        dave.ask(Task.create(1, "alice@example.com", new int[0]));
        e.waitFor("dave@example.com has added", 5000);
        e.key(Emulator.RIGHT_SOFT); // Block
        e.waitFor("blocked.", 5000);
        e.key(Emulator.LEFT_SOFT);
        List<String> sent = standIn.requests("alice@example.com");
        // Only the requests from dave's add onward are checked: the block must follow the add
        // directly, and a delete must come next.
        sent = sent.subList(sent.indexOf("add dave@example.com"), sent.size());
        assertEquals(sent.toString(), "block dave@example.com", sent.get(1));
        assertTrue(sent.toString(), sent.get(2).startsWith("delete "));
        dave.close();
    }

    @Test
    public void signedOutByTheServerAndSignedInElsewhere() throws Exception {
        assertTrue(standIn.signOut("alice@example.com"));
        e.waitFor(e.label(0xc4), 5000); // the sign-in screen
        e.shot("notice_signed_out");

        // the password was not kept: Sign in asks for it
        e.key(Emulator.RIGHT_SOFT);
        e.type("Password:", "secret1");
        e.command("Save");
        e.waitFor("Friends", 20000);
        // A second sign-in as alice from a Peer brings up the notice about the other place.
        Peer elsewhere = new Peer(standIn).signIn("alice@example.com");
        e.waitFor("You signed in from another place.", 5000);
        e.shot("notice_elsewhere");
        e.key(Emulator.RIGHT_SOFT); // No
        // Answering No returns the MIDlet to the sign-in screen.
        e.waitFor(e.label(0xc4), 5000);
        elsewhere.close();
    }

    @Test
    public void soundAndVibrationAsTheSettingsSay() throws Exception {
        // Array so that the proxy's handler can count the vibrate calls.
        final int[] vibrations = {0};
        final Device device = DeviceFactory.getDevice();
        // DeviceFactory's static device field is swapped by reflection for a proxy that counts
        // vibrate calls and passes every call on to the real device.
        Field current = DeviceFactory.class.getDeclaredField("device");
        current.setAccessible(true);
        current.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("vibrate")) {
                            vibrations[0]++;
                        }
                        return method.invoke(device, args);
                    }
                }));
        // the canvas's SoundPlayer starts its player thread on play() when the sound setting is on (the emulator
        // itself may have no audio line to play it on)
        Object sound = Emulator.get(Emulator.get(e.get("messaging.ContactStore", "client"), "canvas"), "sound");

        // sound off (the first row), vibrate left on
        e.menu("Settings");
        e.waitFor("Vibrate", 3000);
        // FIRE switches the selected first row, and the left soft key leaves Settings.
        e.key(Emulator.FIRE);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("Friends", 3000);
        // bob opens a session with alice's device, and its session id becomes the link that both
        // messages are sent on.
        Link call = new Link(bob.ask(Task.forDevice(new messaging.text.Device("alice@example.com"), 0, null))
                .getSessionId());
        bob.send(Task.create(call, 65001, "one"));
        e.waitFor("one", 5000);
        // The pause lets the vibration and any sound start before the counts are checked.
        Thread.sleep(1000);
        e.shot("notice_message");
        // With vibrate on and sound off, there is one vibration and no player thread.
        assertEquals(1, vibrations[0]);
        assertNull(Emulator.get(sound, "playerThread"));

        // sound on, vibrate off
        e.key(Emulator.RIGHT_SOFT); // Later
        e.menu("Settings");
        e.waitFor("Vibrate", 3000);
        // FIRE switches sound back on, then DOWN and FIRE switch vibrate off.
        e.key(Emulator.FIRE);
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        e.key(Emulator.LEFT_SOFT);
        bob.send(Task.create(call, 65001, "two"));
        // Waits up to about three seconds (30 × 100 ms) for the player thread to appear.
        for (int i = 0; i < 30 && Emulator.get(sound, "playerThread") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(Emulator.get(sound, "playerThread"));
        // The count is still 1, so the second message caused no vibration.
        assertEquals(1, vibrations[0]);
        // Puts the real device back for later tests.
        current.set(null, device);
    }
}
