package messaging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 11 without the server: the saved accounts are listed, picked, edited and deleted, and kept across a restart
 * (issue 6: through ContactStore). Auto sign-in at start needs the stand-in server.
 */
public class AccountsIT extends MidletCase {

    @Test
    public void accountsAreListedPickedEditedAndDeleted() throws Exception {
        e = Emulator.startAtSignIn(home.getRoot());
        add("alice", false);
        e.key(Emulator.DOWN);
        add("bob", true);
        String list = e.waitFor("bob@example.net", 3000);
        assertTrue(list, list.contains("alice@example.net"));
        e.shot("accounts_list");

        // pick alice: Edit account shows her address; her password was not remembered, so it is asked again
        e.key(Emulator.UP);
        e.menu(e.label(0xc5));
        e.waitFor("alice@example.net", 3000);
        e.type(text(7), "carol@example.org");
        e.type(text(10), "secret2");
        e.command(e.label(14));
        e.waitFor("carol@example.org", 3000);

        // pick bob and delete him; the left soft key confirms
        e.key(Emulator.DOWN);
        e.menu(e.label('k'));
        e.waitFor("bob@example.net", 3000);
        e.shot("accounts_delete");
        e.key(Emulator.LEFT_SOFT);
        list = e.waitFor(e.label(0xc4), 3000);
        assertFalse(list, list.contains("bob@example.net"));

        e.stop();
        e = Emulator.startAtSignIn(home.getRoot());
        list = e.waitFor("carol@example.org", 3000);
        assertFalse(list, list.contains("bob@example.net") || list.contains("alice@example.net"));
        e.shot("accounts_after_restart");
    }

    // On an empty row the middle key opens the account form: domain first, then name and password.
    private void add(String name, boolean remember) throws Exception {
        e.key(Emulator.FIRE);
        e.command(e.label(0x17));
        e.type(text(6), name);
        e.type(text(10), "secret1");
        e.choose(e.label(67), 0, remember);
        e.command(e.label(14));
        if (remember) {
            // the warning that the password stays on the phone
            e.command(e.label(31));
        }
        e.waitFor(name + "@example.net", 3000);
    }

    private String text(int index) throws Exception {
        return ((String[]) e.get("messaging.LocalizedStrings", "xmsnLabels"))[index];
    }
}
