package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import app.wbxml.dom.WbxmlAttribute;
import app.wbxml.dom.WbxmlNode;
import messaging.text.PacketDecoder;

/**
 * Stands in for the messaging server with its sign-in service: the socket the client reaches
 * through the SOCKS5 handshake it does with the &lt;Proxy&gt; of the session start, then MSP packets
 * both ways (as messaging.text.Task writes them and PacketDecoder reads them). Everything is kept
 * in memory: accounts (made at the first sign-in of an address, any password, or when someone adds
 * the address),
 * presence, profile and display name, each account's contact list with groups, blocked flags and
 * revision number, contact requests, and calls (per account call ids 1..127) whose messages are
 * relayed to the other participants.
 *
 * <p>It sits behind the billing gateway's paid verdict: a sign-in is only taken with an auth ticket
 * that StandIn had this server issue for a paid session start (startSession).
 */
final class MessagingServer {

    // c:service
    private static final int PASSPORT = 8, SESSION = 10, CONTACTS = 11, PROFILE = 12, MESSAGING = 13;
    // page 0 attribute codes
    private static final int C_ID = 5, C_CHANGE = 6, C_COUNT = 18, C_SUCCESS = 19, C_FAILURE = 20,
            C_DUPLICATE = 30, C_NOTPROVISIONED = 40;
    // page 1: mc:id, mc:changenumber, flags, presence 21 offline .. 27 out to lunch
    private static final int MC_ID = 5, MC_CHANGE = 6, MC_PRESENCE_UPDATES = 7, MC_MOBILE_ENABLED = 9,
            MC_OFFLINE = 21, MC_MOBILE_LOGIN = 30, MC_NO_MOBILE_LOGIN = 31;
    // page 2: sip:id, sip:status, sip:mobilelogin=True
    private static final int SIP_ID = 5, SIP_SUCCESS = 19, SIP_FAILURE = 20, SIP_MOBILE_LOGIN = 31;
    private static final int MAX_CALL_ID = 127;

    private final int wantedPort;
    private ServerSocket server;
    private volatile boolean running;
    private final Random random = new Random();

    /** Accounts by lower-case address. */
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
    /** Auth tickets issued for paid session starts: ticket -> account key, "" until signed in with it. */
    private final Map<String, String> tickets = new HashMap<String, String>();
    private final List<Session> sessions = new ArrayList<Session>();
    private int nextId = 1;

    private final Map<String, List<String>> received = new HashMap<String, List<String>>();
    private final Map<String, List<String>> relayed = new HashMap<String, List<String>>();

    MessagingServer(int port) {
        wantedPort = port;
    }

    void start() throws IOException {
        server = new ServerSocket(wantedPort, 50, InetAddress.getByName("127.0.0.1"));
        running = true;
        daemon(new Runnable() {
            public void run() {
                while (running) {
                    try {
                        Session s = new Session(server.accept());
                        synchronized (MessagingServer.this) {
                            sessions.add(s);
                        }
                        daemon(s, "stand-in session");
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "stand-in messaging server");
        daemon(new Runnable() {
            public void run() {
                while (running) {
                    expire();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "stand-in presence expiry");
    }

    int port() {
        return server.getLocalPort();
    }

    synchronized void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        for (Session s : new ArrayList<Session>(sessions)) {
            s.close();
        }
    }

    static void daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- what the tests see

    synchronized List<String> received(String address) {
        return copy(received, address);
    }

    synchronized List<String> relayed(String address) {
        return copy(relayed, address);
    }

    /** The connection's requests go unanswered from now on (a reply that never comes). */
    synchronized boolean mute(String address) {
        Account a = account(address, false);
        if (a == null || a.session == null) {
            return false;
        }
        a.session.muted = true;
        return true;
    }

    /** The server-initiated sign-out: svc 10, a body other than 34, then the connection closes. */
    synchronized boolean signOut(String address) {
        Account a = account(address, false);
        Session s = a == null ? null : a.session;
        if (s == null) {
            return false;
        }
        s.send(Packet.envelope(0, 0, 0, Packet.RESPONSE, SESSION, -1).open(0, 35).bytes());
        signOut(a);
        s.close();
        return true;
    }

    private static List<String> copy(Map<String, List<String>> log, String address) {
        List<String> lines = log.get(address.toLowerCase());
        return lines == null ? new ArrayList<String>() : new ArrayList<String>(lines);
    }

    private static void log(Map<String, List<String>> log, String address, String line) {
        String key = address == null ? "" : address.toLowerCase();
        List<String> lines = log.get(key);
        if (lines == null) {
            lines = new ArrayList<String>();
            log.put(key, lines);
        }
        lines.add(line);
    }

    // ---- the session start, forwarded by the billing gateway for a paid session only

    /**
     * Answers the session-init request (svc 10, body 34) with a new auth ticket and the session
     * options; null if the packet is no session init.
     */
    synchronized byte[] startSession(byte[] request) {
        PacketDecoder p = Packet.decode(request);
        if (p == null || p.getServiceId() != SESSION || p.getBody() == null || p.getBody().tagId != 34) {
            return null;
        }
        String ticket = "T" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        tickets.put(ticket, "");
        Packet reply = Packet.envelope(p.getTransactionId(), 0, 0, Packet.RESPONSE, SESSION, -1);
        reply.open(0, 34).flag(0, C_SUCCESS);
        reply.bytes(0, 38, Packet.utf8(ticket));
        reply.open(4, 5);
        reply.number(4, 17, 60); // ping, s
        reply.number(4, 18, 30); // idle time before a ping, s
        reply.number(4, 19, 30); // retry, s
        reply.close();
        return reply.bytes();
    }

    // ---- one client connection

    private final class Session implements Runnable {
        final Socket socket;
        OutputStream out;
        Account account;
        /** The call list went out: sign-in is complete, notifications flow. */
        boolean ready;
        /** Requests are taken but not answered. */
        boolean muted;

        Session(Socket socket) {
            this.socket = socket;
        }

        public void run() {
            try {
                PushbackInputStream in = new PushbackInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                int first = in.read();
                if (first == 5) {
                    socks5(in);
                } else if (first != -1) {
                    in.unread(first);
                }
                byte[] packet;
                while ((packet = Packet.read(in)) != null) {
                    try {
                        handle(this, packet);
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                // connection gone
            } finally {
                close();
                closed(this);
            }
        }

        /** The client's SOCKS5 steps: method choice, then CONNECT to the server it means (this one). */
        private void socks5(InputStream in) throws IOException {
            int methods = in.read();
            for (int i = 0; i < methods; i++) {
                in.read();
            }
            // The server always picks method 0 (no authentication), whatever methods the client
            // listed. Under RFC 1928 a SOCKS5 server must choose one of the offered methods, or
            // answer 0xFF when none of them suits it.
            out.write(new byte[] {5, 0});
            out.flush();
            byte[] request = new byte[4];
            for (int i = 0; i < 4; i++) {
                request[i] = (byte) in.read();
            }
            int skip = request[3] == 1 ? 4 : request[3] == 4 ? 16 : in.read();
            for (int i = 0; i < skip; i++) {
                in.read();
            }
            int hi = in.read();
            int lo = in.read();
            out.write(new byte[] {5, 0, 0, 1, 127, 0, 0, 1, (byte) hi, (byte) lo});
            out.flush();
        }

        synchronized void send(byte[] packet) {
            try {
                out.write(packet);
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed
            }
        }
    }

    // ---- in-memory state

    private static final class Account {
        final int id;
        final String address;
        String name;
        int profileRevision = 1;
        int status = MC_OFFLINE;
        boolean mobile;
        int lifetime = 240;
        int revision = 1;
        final List<Group> groups = new ArrayList<Group>();
        final List<Entry> contacts = new ArrayList<Entry>();
        /** {id, revision} of contacts taken off the list. */
        final List<int[]> deleted = new ArrayList<int[]>();
        /** Addresses that added this account while it was not signed in. */
        final List<String> requests = new ArrayList<String>();
        /** This account's calls by its call id. */
        final Map<Integer, Call> calls = new HashMap<Integer, Call>();
        Session session;
        long detachedAt;
        String ticket;

        Account(int id, String address) {
            this.id = id;
            this.address = address;
            this.name = address;
        }

        Entry entry(Account who) {
            for (Entry e : contacts) {
                if (e.who == who) {
                    return e;
                }
            }
            return null;
        }

        Entry entry(int id) {
            for (Entry e : contacts) {
                if (e.who.id == id) {
                    return e;
                }
            }
            return null;
        }

        boolean blocks(Account who) {
            Entry e = entry(who);
            return e != null && e.blocked;
        }
    }

    private static final class Entry {
        final Account who;
        int change;
        boolean blocked;
        int[] groups;

        Entry(Account who, int change, int[] groups) {
            this.who = who;
            this.change = change;
            this.groups = groups;
        }
    }

    private static final class Group {
        final int id;
        final String name;
        final int change;

        Group(int id, String name, int change) {
            this.id = id;
            this.name = name;
            this.change = change;
        }
    }

    private static final class Call {
        final List<Account> members = new ArrayList<Account>();
        final Map<Account, Integer> ids = new HashMap<Account, Integer>();
        /** Members whose client knows the call. */
        final Set<Account> told = new HashSet<Account>();
    }

    private Account account(String address, boolean create) {
        String key = address.trim().toLowerCase();
        Account a = accounts.get(key);
        if (a == null && create) {
            a = new Account(nextId++, address.trim());
            a.groups.add(new Group(nextId++, "Friends", 1));
            a.groups.add(new Group(nextId++, "Family", 1));
            accounts.put(key, a);
        }
        return a;
    }

    private Account account(int id) {
        for (Account a : accounts.values()) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    // ---- requests

    private synchronized void handle(Session s, byte[] raw) {
        PacketDecoder p = Packet.decode(raw);
        if (p == null) {
            return;
        }
        int service = p.getServiceId();
        int tx = p.getTransactionId();
        WbxmlNode op = p.getBody();
        if (op == null) {
            return;
        }
        String ticket = null;
        WbxmlNode ticketNode = p.getSessionNode() == null ? null : WbxmlNode.findChild(p.getSessionNode(), 0, Packet.TICKET);
        if (ticketNode != null && ticketNode.getBytes() != null) {
            ticket = new String(ticketNode.getBytes());
        }
        if (service == PASSPORT) {
            signIn(s, tx, op, ticket);
            return;
        }
        if (s.account == null) {
            Account a = ticket == null || !tickets.containsKey(ticket) ? null : accounts.get(tickets.get(ticket));
            if (a != null) {
                // a resumed session: the ticket names the account
                attach(s, a);
            } else {
                log(received, "", describe(service, op, p));
                if (service == SESSION && op.tagId == 36) {
                    s.send(Packet.envelope(tx, 0, 0, 0, 0, -1).bytes());
                } else {
                    // not signed in: the server-initiated sign-out
                    s.send(Packet.envelope(tx, 0, 0, Packet.RESPONSE, SESSION, -1).open(0, 35).bytes());
                    s.close();
                }
                return;
            }
        }
        Account a = s.account;
        log(received, a.address, describe(service, op, p));
        if (s.muted) {
            return;
        }
        switch (service) {
            case SESSION:
                if (op.tagId == 35) {
                    signOut(a);
                    s.close();
                } else if (op.tagId == 36) {
                    s.send(Packet.envelope(tx, 0, 0, 0, 0, -1).bytes());
                }
                break;
            case CONTACTS:
                contacts(s, a, tx, op, p);
                break;
            case PROFILE:
                profile(s, a, tx, op);
                break;
            case MESSAGING:
                messaging(s, a, tx, op, p.getSessionId());
                break;
            default:
                break;
        }
    }

    private static final String[] STATES = {"offline", "online", "busy", "be-right-back", "away", "on-the-phone",
            "out-to-lunch"};

    /** One line for the request log, e.g. "add bob@example.com" or "message 1 hello". */
    private static String describe(int service, WbxmlNode op, PacketDecoder p) {
        try {
            return describe2(service, op, p);
        } catch (RuntimeException e) {
            return service + "/" + op.tagId;
        }
    }

    private static String describe2(int service, WbxmlNode op, PacketDecoder p) {
        switch (service * 100 + op.tagId) {
            case SESSION * 100 + 35:
                return "sign-out";
            case SESSION * 100 + 36:
                return "ping";
            case CONTACTS * 100 + 19:
                return "contact list";
            case CONTACTS * 100 + 20:
                return "contact sync " + changeNumber(p);
            case CONTACTS * 100 + 16:
                return "add " + text(op.firstChild(), 1, 5);
            case CONTACTS * 100 + 24:
                return (WbxmlNode.findChild(op.firstChild(), 1, 8) != null ? "block " : "allow ")
                        + text(op.firstChild(), 1, 5);
            case CONTACTS * 100 + 22:
                return "delete " + op.getAttribute(C_ID).getNumber();
            case PROFILE * 100 + 19:
                return "profile";
            case PROFILE * 100 + 20:
                return "profile sync " + changeNumber(p);
            case PROFILE * 100 + 24:
                return "rename " + text(op.firstChild(), 1, 6);
            case MESSAGING * 100 + 8:
                return "presence " + STATES[op.getAttribute("mc:status").getCode() - MC_OFFLINE];
            case MESSAGING * 100 + 25:
                return "call list";
            case MESSAGING * 100 + 10:
                return "open call " + text(op.firstChild(), 2, 5);
            case MESSAGING * 100 + 14:
                return "message " + p.getSessionId() + " " + op.firstChild().getText();
            case MESSAGING * 100 + 13:
                return "invite " + p.getSessionId() + " " + text(op.firstChild(), 2, 5);
            case MESSAGING * 100 + 15:
                return "leave " + p.getSessionId();
            default:
                return service + "/" + op.tagId;
        }
    }

    private static String text(WbxmlNode node, int page, int tag) {
        WbxmlNode child = node == null ? null : WbxmlNode.findChild(node, page, tag);
        return child == null ? null : child.getText();
    }

    private static int changeNumber(PacketDecoder p) {
        WbxmlAttribute attr = p.getResult() == null ? null : p.getResult().getAttribute("c:changenumber");
        return attr == null ? 0 : attr.getNumber();
    }

    // ---- sign-in service, sessions, presence

    private void signIn(Session s, int tx, WbxmlNode op, String ticket) {
        String address = text(op, 0, 5);
        log(received, address, "sign-in");
        int status = C_SUCCESS;
        if (ticket == null || !tickets.containsKey(ticket)) {
            status = C_NOTPROVISIONED; // no paid session start
        } else if (address == null || address.trim().length() == 0) {
            status = C_FAILURE;
        }
        byte[] reply = Packet.envelope(tx, 0, 0, Packet.RESPONSE, PASSPORT, -1).open(0, 17).flag(0, status).bytes();
        if (status != C_SUCCESS) {
            s.send(reply);
            return;
        }
        Account a = account(address, true);
        if (a.session != null && a.session != s) {
            // signed in elsewhere: the older connection is told, then attach closes it
            a.session.send(Packet.envelope(0, 0, 0, Packet.NOTIFICATION, MESSAGING, -1)
                    .open(0, 30).open(0, 31).open(0, 32).open(2, 18).bytes());
        }
        if (a.ticket != null && !a.ticket.equals(ticket)) {
            tickets.remove(a.ticket);
        }
        a.ticket = ticket;
        tickets.put(ticket, a.address.toLowerCase());
        if (s.account != null && s.account != a) {
            s.account.session = null;
            s.account.detachedAt = System.currentTimeMillis();
        }
        attach(s, a);
        s.send(reply);
    }

    private void attach(Session s, Account a) {
        if (a.session != null && a.session != s) {
            a.session.account = null;
            a.session.close();
        }
        a.session = s;
        a.detachedAt = 0;
        s.account = a;
    }

    private synchronized void closed(Session s) {
        sessions.remove(s);
        Account a = s.account;
        if (a != null && a.session == s) {
            // gone without signing out: presence stays for the registered lifetime
            a.session = null;
            a.detachedAt = System.currentTimeMillis();
        }
    }

    private synchronized void expire() {
        long now = System.currentTimeMillis();
        for (Account a : new ArrayList<Account>(accounts.values())) {
            if (a.session == null && a.detachedAt != 0 && now - a.detachedAt >= a.lifetime * 1000L) {
                signOut(a);
            }
        }
    }

    /** Offline for everyone, out of every call, the ticket void. */
    private void signOut(Account a) {
        a.detachedAt = 0;
        if (a.status != MC_OFFLINE) {
            a.status = MC_OFFLINE;
            notifyWatchers(a);
        }
        for (Integer id : new ArrayList<Integer>(a.calls.keySet())) {
            leave(a, a.calls.remove(id));
        }
        if (a.ticket != null) {
            tickets.remove(a.ticket);
            a.ticket = null;
        }
        if (a.session != null) {
            a.session.account = null;
            a.session.ready = false;
            a.session = null;
        }
    }

    /** What viewer sees of a: offline while a blocks the viewer. */
    private static int seen(Account a, Account viewer) {
        return a.blocks(viewer) ? MC_OFFLINE : a.status;
    }

    private static boolean online(Account a) {
        return a.session != null && a.session.ready;
    }

    private void notifyWatchers(Account a) {
        for (Account w : accounts.values()) {
            if (w != a && online(w) && w.entry(a) != null) {
                sendPresence(w, new Account[] {a});
            }
        }
    }

    /** svc 11 notification, (0,30) / .. / .. / data 13: one child per state with the contact ids in it. */
    private void sendPresence(Account viewer, Account[] who) {
        Map<Integer, List<Account>> byStatus = new LinkedHashMap<Integer, List<Account>>();
        for (Account a : who) {
            int status = seen(a, viewer);
            if (!byStatus.containsKey(status)) {
                byStatus.put(status, new ArrayList<Account>());
            }
            byStatus.get(status).add(a);
        }
        if (byStatus.isEmpty()) {
            return;
        }
        Packet n = Packet.envelope(0, 0, 0, Packet.NOTIFICATION, CONTACTS, -1);
        n.open(0, 30).open(0, 31).open(0, 32).open(1, 13);
        for (Map.Entry<Integer, List<Account>> state : byStatus.entrySet()) {
            List<Account> list = state.getValue();
            int[] ids = new int[list.size()];
            boolean mobile = false;
            for (int i = 0; i < ids.length; i++) {
                ids[i] = list.get(i).id;
                mobile |= list.get(i).mobile;
            }
            n.open(1, 14).flag(1, state.getKey()).flag(1, MC_PRESENCE_UPDATES)
                    .flag(1, mobile ? MC_MOBILE_LOGIN : MC_NO_MOBILE_LOGIN);
            n.ints(1, 15, ids);
            n.close();
        }
        viewer.session.send(n.bytes());
    }

    /** svc 11 notification, data 7: a contact's display name changed; e.change is its new change number. */
    private static void sendContactChanged(Account viewer, Entry e) {
        Packet n = Packet.envelope(0, 0, 0, Packet.NOTIFICATION, CONTACTS, viewer.revision);
        n.open(0, 30).open(0, 31).open(0, 32);
        n.open(1, 7).attr(1, MC_ID, e.who.id).attr(1, MC_CHANGE, e.change).flag(1, MC_PRESENCE_UPDATES);
        n.text(1, 6, e.who.name);
        viewer.session.send(n.bytes());
    }

    /** svc 11 notification, data 17: someone added this account to their list. */
    private static void sendContactRequest(Account viewer, String address) {
        Packet n = Packet.envelope(0, 0, 0, Packet.NOTIFICATION, CONTACTS, -1);
        n.open(0, 30).open(0, 31).open(0, 32).open(1, 17).text(1, 5, address);
        viewer.session.send(n.bytes());
    }

    // ---- profile

    private void profile(Session s, Account a, int tx, WbxmlNode op) {
        if (op.tagId == 24) {
            String name = text(op.firstChild(), 1, 6);
            Packet reply;
            if (name == null || name.trim().length() == 0) {
                reply = Packet.envelope(tx, 0, 0, Packet.RESPONSE, PROFILE, a.profileRevision);
                reply.open(0, 24).attr(0, C_COUNT, 0).flag(0, C_FAILURE);
                s.send(reply.bytes());
                return;
            }
            a.name = name;
            a.profileRevision++;
            reply = Packet.envelope(tx, 0, 0, Packet.RESPONSE, PROFILE, a.profileRevision);
            reply.open(0, 24).flag(0, C_SUCCESS).open(0, 28).attr(0, C_ID, a.id).close();
            s.send(reply.bytes());
            for (Account w : accounts.values()) {
                Entry e = w.entry(a);
                if (e != null) {
                    e.change = ++w.revision;
                    if (online(w)) {
                        sendContactChanged(w, e);
                    }
                }
            }
            return;
        }
        // query (19), sync or refresh (20): always with the profile
        Packet reply = Packet.envelope(tx, 0, 0, Packet.RESPONSE, PROFILE, a.profileRevision);
        reply.open(0, op.tagId == 20 ? 20 : 19).flag(0, C_SUCCESS);
        reply.open(1, 16).attr(1, MC_ID, a.id).flag(1, MC_MOBILE_ENABLED);
        reply.text(1, 5, a.address).text(1, 6, a.name);
        s.send(reply.bytes());
    }

    // ---- contact list

    private void contacts(Session s, Account a, int tx, WbxmlNode op, PacketDecoder p) {
        switch (op.tagId) {
            case 19:
                s.send(list(a, tx, 0));
                break;
            case 20: {
                int since = changeNumber(p);
                s.send(list(a, tx, since <= 0 || since > a.revision ? 0 : since));
                break;
            }
            case 16:
                add(s, a, tx, op.firstChild());
                break;
            case 24:
            case 22: {
                WbxmlAttribute idAttr = op.getAttribute(C_ID);
                Entry e = idAttr == null ? null : a.entry(idAttr.getNumber());
                if (e == null) {
                    s.send(Packet.envelope(tx, 0, 0, Packet.RESPONSE, CONTACTS, a.revision)
                            .open(0, op.tagId).attr(0, C_COUNT, 0).flag(0, C_FAILURE).bytes());
                    break;
                }
                int change = ++a.revision;
                Packet reply = Packet.envelope(tx, 0, 0, Packet.RESPONSE, CONTACTS, a.revision);
                if (op.tagId == 22) {
                    a.contacts.remove(e);
                    a.deleted.add(new int[] {e.who.id, change});
                    reply.open(0, 22).attr(0, C_COUNT, 1).flag(0, C_SUCCESS);
                } else {
                    e.blocked = WbxmlNode.findChild(op.firstChild(), 1, 8) != null;
                    e.change = change;
                    reply.open(0, 24).flag(0, C_SUCCESS).open(0, 28).attr(0, C_ID, e.who.id).close();
                }
                s.send(reply.bytes());
                // blocking, allowing or dropping a blocked contact changes what it sees of a
                if (online(e.who) && e.who.entry(a) != null) {
                    sendPresence(e.who, new Account[] {a});
                }
                break;
            }
            default:
                break;
        }
    }

    /** The whole list (since 0, list tag 19) or what changed after revision since (list tag 20). */
    private byte[] list(Account a, int tx, int since) {
        Packet reply = Packet.envelope(tx, 0, 0, Packet.RESPONSE, CONTACTS, a.revision);
        reply.open(0, 25).open(0, since == 0 ? 19 : 20).flag(0, C_SUCCESS);
        if (since != 0) {
            for (int[] d : a.deleted) {
                if (d[1] > since && a.entry(d[0]) == null) {
                    reply.open(0, 29).attr(0, C_ID, d[0]).close();
                }
            }
        }
        for (Group g : a.groups) {
            if (g.change > since) {
                reply.open(1, 10).attr(1, MC_ID, g.id).attr(1, MC_CHANGE, g.change).text(1, 6, g.name).close();
            }
        }
        for (Entry e : a.contacts) {
            if (e.change > since) {
                reply.open(1, 7).attr(1, MC_ID, e.who.id).attr(1, MC_CHANGE, e.change).flag(1, MC_PRESENCE_UPDATES);
                reply.text(1, 5, e.who.address).text(1, 6, e.who.name);
                if (e.blocked) {
                    reply.open(1, 8).close();
                }
                reply.ints(1, 9, e.groups);
                reply.close();
            }
        }
        return reply.bytes();
    }

    private void add(Session s, Account a, int tx, WbxmlNode contact) {
        String address = text(contact, 1, 5);
        WbxmlNode groupNode = contact == null ? null : WbxmlNode.findChild(contact, 1, 9);
        Account b = address == null || address.trim().length() == 0 ? null : account(address, false);
        int status = C_SUCCESS;
        if (address == null || address.trim().length() == 0 || b == a) {
            status = C_FAILURE;
        } else if (b != null && a.entry(b) != null) {
            status = C_DUPLICATE;
        }
        if (status != C_SUCCESS) {
            Packet reply = Packet.envelope(tx, 0, 0, Packet.RESPONSE, CONTACTS, a.revision);
            reply.open(0, 16).attr(0, C_COUNT, 0).flag(0, status);
            s.send(reply.bytes());
            return;
        }
        b = account(address, true);
        List<Integer> groups = new ArrayList<Integer>();
        int[] asked = groupNode == null ? null : groupNode.getIntArray();
        for (int i = 0; asked != null && i < asked.length; i++) {
            for (Group g : a.groups) {
                if (g.id == asked[i]) {
                    groups.add(g.id);
                }
            }
        }
        if (groups.isEmpty()) {
            groups.add(a.groups.get(0).id);
        }
        int[] ids = new int[groups.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = groups.get(i);
        }
        Entry e = new Entry(b, ++a.revision, ids);
        a.contacts.add(e);
        Packet reply = Packet.envelope(tx, 0, 0, Packet.RESPONSE, CONTACTS, a.revision);
        reply.open(0, 16).attr(0, C_COUNT, 1).flag(0, C_SUCCESS);
        reply.open(0, 27).attr(0, C_ID, b.id).attr(0, C_CHANGE, e.change).close();
        s.send(reply.bytes());
        if (online(a)) {
            if (!b.name.equals(b.address)) {
                sendContactChanged(a, e);
            }
            sendPresence(a, new Account[] {b});
        }
        if (b.entry(a) == null) {
            if (online(b)) {
                sendContactRequest(b, a.address);
            } else if (!b.requests.contains(a.address)) {
                b.requests.add(a.address);
            }
        }
    }

    // ---- presence registration and calls

    private void messaging(Session s, Account a, int tx, WbxmlNode op, int callId) {
        switch (op.tagId) {
            case 8: {
                WbxmlAttribute status = op.getAttribute("mc:status");
                WbxmlAttribute mobile = op.getAttribute("sip:mobilelogin");
                WbxmlNode lifetime = WbxmlNode.findChild(op, 2, 9);
                s.send(Packet.envelope(tx, 0, 0, Packet.RESPONSE, MESSAGING, -1).open(2, 8).flag(2, SIP_SUCCESS).bytes());
                if (mobile != null && mobile.getCode() == SIP_MOBILE_LOGIN) {
                    a.mobile = true;
                }
                if (lifetime != null) {
                    a.lifetime = lifetime.getInt();
                }
                int code = status == null ? MC_OFFLINE : status.getCode();
                if (code != a.status) {
                    a.status = code;
                    notifyWatchers(a);
                }
                break;
            }
            case 25:
                callList(s, a, tx);
                break;
            case 10:
                openCall(s, a, tx, op.firstChild());
                break;
            case 14: {
                Call c = a.calls.get(callId);
                String text = op.firstChild() == null ? null : op.firstChild().getText();
                s.send(Packet.envelope(tx, 0, 0, 0, 0, -1).bytes());
                if (c == null || text == null) {
                    break;
                }
                for (Account m : new ArrayList<Account>(c.members)) {
                    if (m != a && m.session != null && !m.blocks(a)) {
                        tell(c, m, a);
                        Packet n = Packet.envelope(0, c.ids.get(m), a.id, Packet.NOTIFICATION, MESSAGING, -1);
                        n.open(2, 14).text(2, 32, text);
                        m.session.send(n.bytes());
                        log(relayed, m.address, a.address + ": " + text);
                    }
                }
                break;
            }
            case 13:
                invite(s, a, tx, callId, op.firstChild());
                break;
            case 15: {
                Call c = a.calls.remove(callId);
                s.send(Packet.envelope(tx, callId, 0, Packet.RESPONSE, MESSAGING, -1).open(2, 15).flag(2, SIP_SUCCESS).bytes());
                if (c != null) {
                    leave(a, c);
                }
                break;
            }
            default:
                break;
        }
    }

    /** The calls in progress; this reply completes the sign-in, then presence and contact requests follow. */
    private void callList(Session s, Account a, int tx) {
        Packet reply = Packet.envelope(tx, 0, 0, Packet.RESPONSE, MESSAGING, -1);
        reply.open(0, 25).open(0, 19).flag(0, C_SUCCESS);
        for (Map.Entry<Integer, Call> call : a.calls.entrySet()) {
            reply.open(2, 11).attr(2, SIP_ID, call.getKey());
            for (Account m : call.getValue().members) {
                if (m != a) {
                    participant(reply, m);
                }
            }
            reply.close();
            call.getValue().told.add(a);
        }
        s.send(reply.bytes());
        s.ready = true;
        Account[] contacts = new Account[a.contacts.size()];
        for (int i = 0; i < contacts.length; i++) {
            contacts[i] = a.contacts.get(i).who;
        }
        sendPresence(a, contacts);
        for (String address : a.requests) {
            sendContactRequest(a, address);
        }
        a.requests.clear();
    }

    private static void participant(Packet p, Account m) {
        p.open(2, 19).attr(2, SIP_ID, m.id).text(2, 5, m.address).text(2, 6, m.name).close();
    }

    /** The account a participant node (2,19) names: by sip:id, else by address. */
    private Account participant(WbxmlNode node) {
        if (node == null) {
            return null;
        }
        WbxmlAttribute id = node.getAttribute(SIP_ID);
        Account a = id == null ? null : account(id.getNumber());
        String address = text(node, 2, 5);
        if (a == null && address != null && address.trim().length() != 0) {
            a = account(address, false);
        }
        return a;
    }

    /** Signed in, not appearing offline, and not blocking the caller. */
    private static boolean reachable(Account b, Account caller) {
        return b != null && b != caller && b.session != null && b.status != MC_OFFLINE && !b.blocks(caller);
    }

    private static int freeCallId(Account a) {
        for (int id = 1; id <= MAX_CALL_ID; id++) {
            if (!a.calls.containsKey(id)) {
                return id;
            }
        }
        return -1;
    }

    private void openCall(Session s, Account a, int tx, WbxmlNode node) {
        Account b = participant(node);
        int mine = freeCallId(a);
        int theirs = b == null ? -1 : freeCallId(b);
        if (!reachable(b, a) || mine == -1 || theirs == -1) {
            s.send(Packet.envelope(tx, 0, 0, Packet.RESPONSE, MESSAGING, -1).open(2, 10).flag(2, SIP_FAILURE).bytes());
            return;
        }
        Call c = new Call();
        join(c, a, mine);
        join(c, b, theirs);
        c.told.add(a);
        s.send(Packet.envelope(tx, mine, b.id, Packet.RESPONSE, MESSAGING, -1).open(2, 10).flag(2, SIP_SUCCESS).bytes());
    }

    private static void join(Call c, Account a, int id) {
        c.members.add(a);
        c.ids.put(a, id);
        a.calls.put(id, c);
    }

    private void invite(Session s, Account a, int tx, int callId, WbxmlNode node) {
        Call c = a.calls.get(callId);
        Account d = participant(node);
        int id = d == null ? -1 : freeCallId(d);
        boolean ok = c != null && (d != null && c.members.contains(d) || reachable(d, a) && id != -1);
        s.send(Packet.envelope(tx, callId, 0, Packet.RESPONSE, MESSAGING, -1).open(2, 13)
                .flag(2, ok ? SIP_SUCCESS : SIP_FAILURE).bytes());
        if (!ok || c.members.contains(d)) {
            return;
        }
        join(c, d, id);
        tell(c, d, a);
        for (Account m : c.members) {
            if (m != a && m != d && c.told.contains(m) && m.session != null) {
                Packet n = Packet.envelope(0, c.ids.get(m), a.id, Packet.NOTIFICATION, MESSAGING, -1);
                n.open(0, 30).open(0, 31).open(0, 32);
                participant(n, d);
                m.session.send(n.bytes());
            }
        }
    }

    /** Before the first thing m hears of a call: incoming call (9, two people) or call with several (12). */
    private static void tell(Call c, Account m, Account from) {
        if (c.told.contains(m) || m.session == null) {
            return;
        }
        Packet n = Packet.envelope(0, c.ids.get(m), from.id, Packet.NOTIFICATION, MESSAGING, -1);
        n.open(2, c.members.size() == 2 ? 9 : 12);
        for (Account other : c.members) {
            if (other != m) {
                participant(n, other);
            }
        }
        m.session.send(n.bytes());
        c.told.add(m);
    }

    /** a is out of call c (a.calls no longer holds it); the others hear it; one left alone ends it. */
    private static void leave(Account a, Call c) {
        c.members.remove(a);
        c.ids.remove(a);
        c.told.remove(a);
        for (Account m : c.members) {
            if (c.told.contains(m) && m.session != null) {
                m.session.send(Packet.envelope(0, c.ids.get(m), a.id, Packet.NOTIFICATION, MESSAGING, -1).open(2, 16).bytes());
            }
        }
        if (c.members.size() == 1) {
            Account last = c.members.get(0);
            last.calls.remove(c.ids.get(last));
            c.members.clear();
        }
    }
}
