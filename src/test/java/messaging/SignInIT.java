package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;


/**
 * Job 2: sign in with e-mail and password; the account form refuses an invalid e-mail or password; unpaid, sign-in
 * ends on the subscription notice, whose Subscribe key opens the buy page.
 */
public class SignInIT extends MidletCase {

    @Test
    public void unpaidSignInEndsOnTheSubscriptionNotice() throws Exception {
        standIn = Online.standIn(false);
        // the headless emulator only reports the URL a MIDlet asks the phone to open
        final Vector opened = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                opened.addElement(text);
            }
        });
        e = Emulator.startAtSignIn(home.getRoot());
        accountForm();
        e.type("User name:", "alice");
        e.type("Password:", "secret1");
        e.command("Save");
        Online.connect(e);
        // the sign-in thread draws the notice's title before its text: wait for the text's end
        String notice = Emulator.flat(e.waitFor("Code:3002)", 20000));
        assertTrue(notice, notice.contains("Service notice"));
        assertTrue(notice, notice.contains("You have no subscription to this service. Subscribe on the buy page."));
        assertTrue(notice, notice.contains("Subscribe"));
        e.shot("signin_unpaid");
        assertTrue(standIn.gateway().toString(), standIn.gateway().contains("session start: unpaid x-language=0"
                + " x-msp-server=production x-pid=DEV-0001 x-sessioninit=True x-version=1.2.2"));
        assertEquals("[]", standIn.requests("alice@example.com").toString());

        e.key(Emulator.LEFT_SOFT);
        String buy = "http://127.0.0.1:" + standIn.httpPort() + "/buy";
        for (int i = 0; i < 50 && opened.toString().indexOf(buy) < 0; i++) {
            Thread.sleep(100);
        }
        assertTrue(opened.toString(), opened.toString().indexOf("following URL: " + buy) >= 0);
    }

    @Test
    public void invalidEmailOrPasswordIsRefusedOnTheForm() throws Exception {
        standIn = Online.standIn(true);
        e = Emulator.startAtSignIn(home.getRoot());
        accountForm();
        String[] names = {"a b", "a..b", ".ab", "ab.", "a+b", "a@b"};
        for (int i = 0; i < names.length; i++) {
            refused(names[i], "secret1", "Invalid e-mail address: " + names[i] + "@example.com");
        }
        // 3 to 16 characters, none of them a space
        String[] passwords = {"ab", "12345678901234567", "sec ret"};
        for (int i = 0; i < passwords.length; i++) {
            refused("alice", passwords[i], "The password is not valid.");
        }
        assertEquals("[]", standIn.gateway().toString());

        // the longest and the shortest password pass, with a dotted name; nothing is sent before the user agrees
        save("al.ice_1-x", "1234567890123456", "Connect now?");
        e.key(Emulator.RIGHT_SOFT);
        e.waitFor("al.ice_1-x@example.com", 5000);
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        e.choose("E-mail domain", 0, true);
        e.command("Select");
        save("bob", "abc", "bob@example.com");
        assertEquals("[]", standIn.gateway().toString());
    }

    /** On the sign-in screen of a first run, opens the account form for a name at the first domain. */
    private void accountForm() throws Exception {
        e.key(Emulator.RIGHT_SOFT);
        e.choose("E-mail domain", 0, true);
        e.command("Select");
    }

    /** Saves the form and waits for the refusal; its Cancel goes back to the form. */
    private void refused(String user, String password, String wanted) throws Exception {
        save(user, password, wanted);
        e.shot(wanted.startsWith("Invalid") ? "signin_invalid_email" : "signin_invalid_password");
        e.key(Emulator.RIGHT_SOFT);
        e.waitFor("User name:", 3000);
    }

    private void save(String user, String password, String wanted) throws Exception {
        e.type("User name:", user);
        e.type("Password:", password);
        e.command("Save");
        long end = System.currentTimeMillis() + 5000;
        while (Emulator.flat(e.text()).indexOf(wanted) < 0) {
            assertTrue(e.text(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
