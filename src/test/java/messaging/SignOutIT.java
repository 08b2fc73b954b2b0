package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;


/**
 * Job 12: sign out; exit without signing out, then the next start resumes the session by itself (the password was
 * not remembered, so only the kept session can sign in); exit, then the next start stays on the account list.
 */
public class SignOutIT extends MidletCase {

    @Test
    public void signOutExitStayingSignedInThenExit() throws Exception {
        standIn = Online.standIn(true);
        e = Emulator.startAtSignIn(home.getRoot());
        Online.signIn(e, "alice", "secret1");

        e.menu("Sign out");
        e.waitFor("Sign in", 5000);
        List<String> requests = standIn.requests("alice@example.com");
        assertEquals("[presence offline, sign-out]", requests.subList(requests.size() - 2, requests.size()).toString());
        e.shot("signout_list");

        // signed in again (the password is asked), then Exit, stay signed in: no sign-out reaches the server
        e.key(Emulator.RIGHT_SOFT);
        e.type("Password:", "secret1");
        e.command("Save");
        e.waitFor("Friends", 20000);
        e.menu("Exit, stay signed in");
        e.waitFor("Do you want to exit?", 3000);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("Launcher", 10000);
        assertEquals(1, count("sign-out"));

        // the next start resumes the session: a session start that is no session init, and no new sign-in
        int starts = standIn.gateway().size();
        e = Emulator.start(home.getRoot());
        e.waitFor("Friends", 30000);
        e.shot("signout_resumed");
        String resumed = standIn.gateway().get(starts);
        assertTrue(resumed, resumed.startsWith("session start: paid x-account=alice@example.com")
                && resumed.contains("x-sessioninit=False"));
        assertEquals(2, count("sign-in"));

        // after a resumed session, Exit signs out, and the next start does not try to resume
        e.menu("Exit");
        e.waitFor("Launcher", 10000);
        assertEquals(2, count("sign-out"));
        starts = standIn.gateway().size();
        e = Emulator.start(home.getRoot());
        e.waitFor("Sign in", 5000);
        Thread.sleep(3000);
        String shown = e.waitFor("Sign in", 100);
        assertTrue(shown, shown.contains("alice@example.com"));
        assertEquals(starts, standIn.gateway().size());
    }

    private int count(String request) {
        int n = 0;
        for (String r : standIn.requests("alice@example.com")) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }
}
