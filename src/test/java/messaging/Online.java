package messaging;

import java.io.IOException;

import messaging.text.Task;
import standin.StandIn;

/** Test helper: the stand-in server the MIDlet signs in to, and the first sign-in of a new account. */
public final class Online {

    private Online() {
    }

    /**
     * Starts the stand-in on free loopback ports and points the emulator's HTTP at it. Paid is decided here, in test
     * code: the stand-in itself always answers unpaid.
     */
    public static StandIn standIn(final boolean paid) throws IOException {
        StandIn standIn = new StandIn(0, 0) {
            protected boolean paid() {
                return paid;
            }
        };
        standIn.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(standIn.httpPort()));
        return standIn;
    }

    /** Puts the contacts in the owner's list on the server, as a peer signed in as the owner. */
    public static void contactList(StandIn standIn, String owner, String[] contacts) throws IOException {
        Peer peer = new Peer(standIn).signIn(owner);
        for (int i = 0; i < contacts.length; i++) {
            peer.ask(Task.create(1, contacts[i], new int[0]));
        }
        peer.close();
    }

    /**
     * From the sign-in screen of a first run: saves a new account user@example.com and signs in, answering the
     * connect, save and data-charge prompts. Returns when the contact list shows.
     */
    public static void signIn(Emulator e, String user, String password) throws Exception {
        e.key(Emulator.RIGHT_SOFT);
        e.choose("E-mail domain", 0, true);
        e.command("Select");
        e.type("User name:", user);
        e.type("Password:", password);
        e.command("Save");
        connect(e);
        e.waitFor("Friends", 20000);
    }

    /** Answers the connect, save and data-charge prompts of a first sign-in, up to the session start. */
    public static void connect(Emulator e) throws Exception {
        e.waitFor("Connect now?", 5000);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("Save your changes", 5000);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("Data charges", 10000);
        e.key(Emulator.LEFT_SOFT);
    }

    /**
     * From the contact list: adds user@example.com by the menu (Add contact, domain, user name) and answers the
     * "has been added" and "up to date" popups.
     */
    public static void addContact(Emulator e, String user) throws Exception {
        askToAdd(e, user);
        e.waitFor("has been", 5000);
        e.key(Emulator.LEFT_SOFT);
        e.waitFor("up to date", 5000);
        e.key(Emulator.LEFT_SOFT);
    }

    /** Menu > Add contact with the first domain and this user name: the request goes to the server. */
    public static void askToAdd(Emulator e, String user) throws Exception {
        e.menu("Add contact");
        e.choose("E-mail domain", 0, true);
        e.command("Select");
        e.type("User name:", user);
        e.command("OK");
    }
}
