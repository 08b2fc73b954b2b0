package messaging;

import static org.junit.Assert.assertEquals;

import org.junit.Test;


/**
 * Job 11, the part with the server: auto sign-in at start. Settings "Sign in automatically" switches it on; the saved
 * account with "Sign in at start-up" ticked is the one signed in at the next start (after the notice's OK).
 */
public class AutoSignInIT extends MidletCase {

    @Test
    public void accountSavedToSignInAtStartUpSignsInAtTheNextStart() throws Exception {
        standIn = Online.standIn(true);
        e = Emulator.startAtSignIn(home.getRoot());
        // Settings, last row: Sign in automatically; saved with the left soft key, then its notice
        e.menu("Settings");
        for (int i = 0; i < 5; i++) {
            e.key(Emulator.DOWN);
        }
        e.key(Emulator.FIRE);
        e.key(Emulator.LEFT_SOFT);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("Sign in", 3000);

        save("alice");
        e.key(Emulator.DOWN);
        save("bob");
        e.shot("autosignin_accounts");

        e.stop();
        e = Emulator.start(home.getRoot());
        e.waitFor("You will be signed in", 5000);
        e.shot("autosignin_start");
        e.command("OK");
        Online.connect(e);
        e.waitFor("Friends", 20000);
        assertEquals("[]", standIn.requests("alice@example.com").toString());
        assertEquals("sign-in", standIn.requests("bob@example.com").get(0));
    }

    // On an empty row the middle key opens the account form; bob's has "Sign in at start-up" ticked.
    private void save(String name) throws Exception {
        e.key(Emulator.FIRE);
        e.choose("E-mail domain", 0, true);
        e.command("Select");
        e.type("User name:", name);
        e.type("Password:", "secret1");
        e.choose("Sign in at start-up:", 0, name.equals("bob"));
        e.command("Save");
        if (name.equals("bob")) {
            e.waitFor("You will be signed in", 3000);
            e.command("OK");
        }
        e.waitFor(name + "@example.com", 3000);
    }
}
