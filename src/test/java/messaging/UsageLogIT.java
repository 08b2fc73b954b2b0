package messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

import messaging.text.Link;
import messaging.text.Task;

/**
 * Job 14: a reply that never comes is written to the timeout log, and the usage statistics of a session are kept on
 * exit; both go with the next session start (X-TimeOutLog, X-Txid, X-Out-Msg-*, X-In-Msg-* ...), the log only once.
 */
public class UsageLogIT extends MidletCase {

    @Test
    public void timeoutLogAndStatisticsGoWithTheNextSessionStart() throws Exception {
        Peer bob = chatWithBob();

        // one message out (5 bytes), one in (10 bytes)
        write("Hi :)");
        e.key(Emulator.FIRE);
        bob.send(Task.create(new Link(bob.await(13, 9).getSessionId()), 65001, "Hello back"));
        e.waitFor("Hello back", 3000);

        // the server takes the refresh of the contact list but never answers it; the watchdog gives up after two
        // minutes (moved back here instead of waited): a notice, and the log is written
        e.key(Emulator.RIGHT_SOFT);
        timeOut();
        e.shot("usage_timeout");
        e.key(Emulator.LEFT_SOFT);
        exit();

        String start = signInAgain();
        assertTrue(start, start.matches(".* x-timeoutlog=([A-Za-z0-9+/=]+ )?[0-9]+ .*"));
        assertTrue(start, start.contains(" x-account=alice@example.com ") && start.contains(" x-txid=")
                && start.contains(" x-in-msg-num=1 x-in-msg-size=10 ") && start.contains(" x-out-msg-num=1 x-out-msg-size=5 "));

        // the log went: the start after that carries none, while the statistics of the last session go again
        exit();
        start = signInAgain();
        assertFalse(start, start.contains("x-timeoutlog"));
        assertTrue(start, start.contains(" x-in-msg-num=0 x-in-msg-size=0 "));

        // a time-out after the log went is written anew and goes with the next start
        timeOut();
        e.key(Emulator.LEFT_SOFT);
        exit();
        start = signInAgain();
        assertTrue(start, start.contains("x-timeoutlog="));
        bob.close();
    }

    private void timeOut() throws Exception {
        standIn.mute("alice@example.com");
        e.menu("Refresh");
        e.waitFor("Refreshing", 3000);
        Thread.sleep(500);
        Field watched = e.midletClass("messaging.text.ReaderThread").getDeclaredField("lastCheckTime");
        watched.setAccessible(true);
        watched.setLong(null, watched.getLong(null) - 120000L);
        e.waitFor("Error Code:2007", 5000);
    }

    private void exit() throws Exception {
        e.menu("Exit");
        if (e.text().contains("open conversations")) {
            e.key(Emulator.LEFT_SOFT);
        }
        e.waitFor("Launcher", 10000);
    }

    // Starts the MIDlet again and signs in with the saved account; returns that session start at the gateway
    private String signInAgain() throws Exception {
        int starts = standIn.gateway().size();
        e = Emulator.start(home.getRoot());
        e.waitFor("alice@example.com", 5000);
        e.key(Emulator.RIGHT_SOFT);
        e.waitFor("Friends", 20000);
        // the list is up once bob's presence has put him in it (before that, its rebuild closes a menu just opened)
        e.waitFor("bob@example.com", 5000);
        List<String> gateway = standIn.gateway();
        for (int i = starts; i < gateway.size(); i++) {
            if (gateway.get(i).startsWith("session start")) {
                return gateway.get(i);
            }
        }
        throw new AssertionError("no session start in " + gateway);
    }
}
