package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import messaging.text.Link;
import messaging.text.Task;

/**
 * Job 6: a conversation with bob (an emoticon typed and one picked, a message received), carol and dave invited into
 * it, its participants page by page, a second conversation and the switch between the two, and one closed through its
 * confirm dialog.
 */
public class ConversationIT extends MidletCase {

    @Test
    public void chatInviteSwitchAndClose() throws Exception {
        standIn = Online.standIn(true);
        // alice's list on the server: bob, carol and dave, all signed in
        Online.contactList(standIn, "alice@example.com", new String[] {"bob@example.com", "carol@example.com", "dave@example.com"});
        Peer bob = new Peer(standIn).signIn("bob@example.com");
        Peer carol = new Peer(standIn).signIn("carol@example.com");
        Peer dave = new Peer(standIn).signIn("dave@example.com");
        e = Emulator.startAtSignIn(home.getRoot());
        Online.signIn(e, "alice", "secret1");

        // Chat with bob: ":)" typed, then ";)" (third icon) from the Emoticons picker at the cursor, sent as text
        e.waitFor("bob@example.com", 5000);
        e.key(Emulator.FIRE);
        e.waitFor("Send", 5000);
        write("Hi :) ");
        e.menu("Emoticons");
        e.waitFor("Emoticons", 3000);
        e.key(Emulator.RIGHT);
        e.key(Emulator.RIGHT);
        e.shot("conversation_emoticons");
        e.key(Emulator.FIRE);
        e.key(Emulator.FIRE);
        e.waitFor("alice@example.com says:", 3000);
        Link withBob = new Link((int) bob.await(13, 9).getSessionId());
        assertEquals("[alice@example.com: Hi :) ;)]", standIn.relayed("bob@example.com").toString());

        bob.send(Task.create(withBob, 65001, "Hello back"));
        e.waitFor("bob@example.com says:\nHello back", 3000);
        e.shot("conversation_bob");

        // Invite carol, then dave (the only one left to invite): what alice says reaches all, what carol says alice
        e.menu("Invite");
        e.waitFor("carol@example.com", 3000);
        e.key(Emulator.FIRE);
        e.waitFor("carol@example.com has joined", 5000);
        Link withCarol = new Link((int) carol.await(13, 12).getSessionId());
        e.menu("Invite");
        String invite = e.waitFor("dave@example.com", 3000);
        assertTrue(invite, !invite.contains("carol@example.com"));
        e.key(Emulator.FIRE);
        e.waitFor("dave@example.com has joined", 5000);
        write("Welcome");
        e.key(Emulator.FIRE);
        for (int i = 0; i < 30 && standIn.relayed("carol@example.com").isEmpty(); i++) {
            Thread.sleep(100);
        }
        carol.send(Task.create(withCarol, 65001, "Hi all"));
        // the history keeps its place (Settings: time stamps off): scroll down to the newest lines
        Thread.sleep(500);
        for (int i = 0; i < 6; i++) {
            e.key(Emulator.DOWN);
        }
        e.waitFor("alice@example.com says:\nWelcome\ncarol@example.com says:\nHi all", 3000);
        assertEquals("[alice@example.com: Hi :) ;), alice@example.com: Welcome, carol@example.com: Hi all]",
                standIn.relayed("bob@example.com").toString());
        assertEquals("[alice@example.com: Welcome]", standIn.relayed("carol@example.com").toString());
        assertEquals("[alice@example.com: Welcome, carol@example.com: Hi all]", standIn.relayed("dave@example.com").toString());
        e.shot("conversation_invited");

        // Participants, from the Conversations page of the contact list: right to the next, left to the previous
        e.key(Emulator.RIGHT_SOFT);
        page("Conversations");
        e.key(Emulator.RIGHT_SOFT);
        String first = Emulator.flat(e.waitFor("(1/3)", 3000));
        e.key(Emulator.RIGHT);
        String second = Emulator.flat(e.waitFor("(2/3)", 3000));
        e.key(Emulator.LEFT);
        e.key(Emulator.LEFT);
        String third = Emulator.flat(e.waitFor("(3/3)", 3000));
        assertTrue(first + "\n" + second + "\n" + third, first.contains("E-mail: bob@example.com")
                && second.contains("E-mail: carol@example.com") && third.contains("E-mail: dave@example.com"));
        e.shot("conversation_participants");
        e.key(Emulator.RIGHT_SOFT);

        // a second conversation, with carol alone; then back to the first one from the Conversations page
        page("Friends");
        e.key(Emulator.DOWN);
        e.key(Emulator.FIRE);
        e.waitFor("Send", 5000);
        e.key(Emulator.RIGHT_SOFT);
        String list = page("Conversations");
        assertTrue(list, list.contains("bob@example.com, carol@example.com, dave@example.com\ncarol@example.com\n"));
        e.shot("conversation_list");
        e.key(Emulator.FIRE);
        e.waitFor("carol@example.com says:\nHi all\nbob@example.com, carol@example.com, dave@example.com\n", 3000);

        // close it: the confirm dialog, then the server hears alice leave and one conversation is left
        e.menu("Close conversation");
        e.waitFor("Close this conversation?", 3000);
        e.shot("conversation_close");
        e.key(Emulator.LEFT_SOFT);
        list = e.waitFor("Conversations", 3000);
        assertTrue(list, !list.contains("bob@example.com") && list.contains("carol@example.com"));
        assertEquals("leave 1", last(standIn.requests("alice@example.com")));
        bob.close();
        carol.close();
        dave.close();
    }

    @Test
    public void aMessageAfterTheContactLeftIsUndeliveredAndCancelKeepsTheConversation() throws Exception {
        Peer bob = chatWithBob();
        // a line break goes as one
        write("Hi\nbob");
        e.key(Emulator.FIRE);
        bob.await(13, 9);

        // bob signs out: the conversation stays, and what alice writes next is marked undelivered
        bob.send(Task.create(240, (byte) 21, false));
        bob.send(Task.createSignOut());
        for (int i = 0; i < 30 && !last(standIn.requests("bob@example.com")).equals("sign-out"); i++) {
            Thread.sleep(100);
        }
        Thread.sleep(500);
        write("Are you there?");
        e.key(Emulator.FIRE);
        String shown = Emulator.flat(e.waitFor("delivered.", 5000));
        assertTrue(shown, shown.contains("Are you there? The message could not be delivered."));
        assertEquals("[alice@example.com: Hi\nbob]", standIn.relayed("bob@example.com").toString());
        e.shot("conversation_undelivered");

        // Cancel on the close dialog goes back to the conversation, still open
        e.menu("Close conversation");
        e.waitFor("Close this conversation?", 3000);
        e.key(Emulator.RIGHT_SOFT);
        e.waitFor("Are you there?", 3000);
        e.key(Emulator.RIGHT_SOFT);
        assertTrue(page("Conversations").contains("bob@example.com"));
    }

    @Test
    public void theHistoryDropsOnlyWhatItsBudgetNeeds() throws Exception {
        Peer bob = chatWithBob();
        write("Hi");
        e.key(Emulator.FIRE);
        Link withBob = new Link((int) bob.await(13, 9).getSessionId());
        Object chat = e.get("messaging.ContactStore", "client");
        java.util.Vector<?> lines = ((java.util.Vector[]) Emulator.get(chat, "tabbedChat"))[0];
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            text.append("long text ");
        }
        // three long replies, each after a "Hi": the third passes the budget (3072 units, 2 a character), and only
        // the oldest "Hi" and reply go
        for (String last : new String[] {"one", "two", "end"}) {
            if (!last.equals("one")) {
                write("Hi");
                e.key(Emulator.FIRE);
            }
            bob.send(Task.create(withBob, 65001, text + last));
            for (int i = 0; i < 30 && !lines.toString().contains(last); i++) {
                Thread.sleep(100);
            }
        }
        int held = 0;
        for (Object line : lines) {
            held += 2 * ((String) line).length();
        }
        assertTrue(lines.toString(), !lines.toString().contains("one") && lines.toString().contains("two"));
        assertEquals(held, ((int[]) Emulator.get(chat, "budgetUsed"))[0]);
        bob.close();
    }

    // Turns the contact list's pages until the one with this title shows; returns what it shows
    private String page(String title) throws Exception {
        for (int i = 0; i < 5 && !e.text().contains("\n" + title + "\n"); i++) {
            e.key(Emulator.RIGHT);
        }
        return e.waitFor("\n" + title + "\n", 1000);
    }

    private static String last(java.util.List<String> lines) {
        return lines.get(lines.size() - 1);
    }
}
