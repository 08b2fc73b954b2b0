package messaging.text;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import app.wbxml.TokenTables;
import app.wbxml.WbxmlEncoder;
import messaging.MsnUtils;

/**
 * A request the client queues and sends: one MSP packet, framed as PacketDecoder reads packets,
 * whose WBXML document has the shape of a reply:
 * <pre>
 * (0,5) root
 *   (0,0x2E) context: (0,0x09) transaction id, [(0,0x0B) call id], [(0,0x26) auth ticket],
 *            (0,0x0E) request with c:service=..., [c:method=...], [c:changenumber=...]
 *   (0,0x27) body: the operation element
 * </pre>
 * The packet is built when first asked for, and again after resetPacket(), so it carries the auth
 * ticket current at sending.
 *
 * <p>The static part holds the session state the requests share: the auth ticket, the session key
 * (session data, also the decryption key), the server's key and the saved retry values.
 */
public final class Task {

    // Kinds; MsnClient tests 1 (goes over HTTP), 3 (sign-out), 7, 9 and 18, and drops kind 0 from
    // the queue it holds while reconnecting.
    private static final int PING = 0;
    private static final int SESSION = 1;
    private static final int LOGIN = 2;
    private static final int SIGN_OUT = 3;
    private static final int PROFILE_QUERY = 4;
    private static final int PROFILE_SYNC = 5;
    private static final int PROFILE_REFRESH = 6;
    private static final int PRESENCE = 7;
    private static final int CALL_LIST = 8;
    private static final int OPEN_CALL = 9;
    private static final int MESSAGE = 10;
    private static final int INVITE = 11;
    private static final int LEAVE = 12;
    private static final int CONTACT_QUERY = 13;
    private static final int CONTACT_SYNC = 14;
    private static final int RENAME = 15;
    private static final int DELETE = 16;
    private static final int REPLACE = 17;
    private static final int ADD = 18;

    // c:service token codes
    private static final int PASSPORT = 8;
    private static final int SERVICES = 10;
    private static final int CONTACTS = 11;
    private static final int PROFILE = 12;
    private static final int MESSAGING = 13;

    private static byte[] authData;
    private static byte[] sessionData;
    private static byte[] serverKey;
    private static int retryCount;
    private static int retryLimit;
    private static int lastTransactionId;

    private int kind;
    private int service;
    /** c:method token code, or 0. */
    private int method;
    private int transactionId;
    private long createdTime;
    /** c:changenumber of the request, or -1. */
    private int revision = -1;
    private byte[] bytes;

    /** Address (add contact, login) or the text of a message. */
    private String message;
    private String password;
    private String name;
    private int[] ids;
    private Device device;
    private int presenceCode;
    /** Registration lifetime (presence), id of the contact or profile changed, or charset. */
    private int number;
    private boolean flag;
    private boolean hotmail;
    private QueuedSubscriber conversation;
    private Link link;

    private Task(int kind, int service) {
        this.kind = kind;
        this.service = service;
        transactionId = nextTransactionId();
        createdTime = System.currentTimeMillis();
    }

    private static synchronized int nextTransactionId() {
        return ++lastTransactionId;
    }

    /** Session start, sent inside the HTTP POST. It makes a new session key. */
    public static Task createSession() {
        byte[] key = new byte[24];
        Random random = new Random();
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) random.nextInt();
        }
        sessionData = key;
        return new Task(SESSION, SERVICES);
    }

    /** Sign-in; the flags ask for the messenger and the hotmail service. */
    public static Task create(String loginName, String password, boolean messenger, boolean hotmail) {
        Task task = new Task(LOGIN, PASSPORT);
        task.message = loginName;
        task.password = password;
        task.flag = messenger;
        task.hotmail = hotmail;
        return task;
    }

    /**
     * Registers the presence (an mc:status token code, 21-27) for expires seconds; 0 signs off.
     * mobileLogin is false for a repeated registration and for signing off.
     */
    public static Task create(int expires, byte presence, boolean mobileLogin) {
        Task task = new Task(PRESENCE, MESSAGING);
        task.number = expires;
        task.presenceCode = presence;
        task.flag = mobileLogin;
        return task;
    }

    public static Task createProfileQuery() {
        return new Task(PROFILE_QUERY, PROFILE);
    }

    public static Task createProfileSync(int revision) {
        Task task = new Task(PROFILE_SYNC, PROFILE);
        task.revision = revision;
        return task;
    }

    public static Task createProfileRefresh(int revision) {
        Task task = new Task(PROFILE_REFRESH, PROFILE);
        task.revision = revision;
        return task;
    }

    /** Renames the own profile. */
    public static Task create(int revision, int subscriberId, String name) {
        Task task = new Task(RENAME, PROFILE);
        task.revision = revision;
        task.number = subscriberId;
        task.name = name;
        return task;
    }

    public static Task createContactListQuery() {
        return new Task(CONTACT_QUERY, CONTACTS);
    }

    public static Task createContactSync(int revision) {
        Task task = new Task(CONTACT_SYNC, CONTACTS);
        task.revision = revision;
        return task;
    }

    /** Adds the address to the contact list, filed in the groups with these ids. */
    public static Task create(int revision, String address, int[] groupIds) {
        Task task = new Task(ADD, CONTACTS);
        task.revision = revision;
        task.message = address;
        task.ids = groupIds;
        return task;
    }

    /** Replaces a contact's settings (blocked or allowed) with those of the edited copy. */
    public static Task create(int revision, Device updated, Device current) {
        Task task = new Task(REPLACE, CONTACTS);
        task.revision = revision;
        task.device = updated;
        task.number = current.getId();
        return task;
    }

    public static Task create(int revision, Device device) {
        Task task = new Task(DELETE, CONTACTS);
        task.revision = revision;
        task.device = device;
        task.number = device.getId();
        return task;
    }

    public static Task createSipQuery() {
        return new Task(CALL_LIST, MESSAGING);
    }

    /** Opens a call with the contact for the conversation. */
    public static Task forDevice(Device device, int revision, QueuedSubscriber conversation) {
        Task task = new Task(OPEN_CALL, MESSAGING);
        task.method = 36; // c:method=invite
        task.revision = revision;
        task.device = device;
        task.conversation = conversation;
        return task;
    }

    /** Brings another contact into the call. */
    public static Task create(Link link, Device invitee, int revision) {
        Task task = new Task(INVITE, MESSAGING);
        task.method = 37; // c:method=refer
        task.revision = revision;
        task.link = link;
        task.device = invitee;
        return task;
    }

    /** A message in the call, written in the charset given (65001 is UTF-8). */
    public static Task create(Link link, int charset, String text) {
        Task task = new Task(MESSAGE, MESSAGING);
        task.method = 35; // c:method=message
        task.link = link;
        task.number = charset;
        task.message = text;
        return task;
    }

    /** Leaves the call. */
    public static Task forLink(Link link) {
        Task task = new Task(LEAVE, MESSAGING);
        task.link = link;
        return task;
    }

    public static Task createPing() {
        return new Task(PING, SERVICES);
    }

    /** Sign-out; the client closes after writing it. */
    public static Task createSignOut() {
        return new Task(SIGN_OUT, SERVICES);
    }

    public static byte[] getAuthData() {
        return authData;
    }

    public static void setAuthData(byte[] data) {
        authData = data;
    }

    public static byte[] getSessionData() {
        return sessionData;
    }

    public static void setSessionData(byte[] data) {
        sessionData = data;
    }

    public static int getRetryCount() {
        return retryCount;
    }

    public static void setRetryCount(int count) {
        retryCount = count;
    }

    public static int getRetryLimit() {
        return retryLimit;
    }

    public static void setRetryLimit(int limit) {
        retryLimit = limit;
    }

    /** A new session: the server's key is taken again from its first packet. */
    public static void resetServerKey() {
        serverKey = null;
    }

    /** The key encrypted packets are decrypted with: the session key. */
    public static byte[] getSessionKey() {
        return sessionData;
    }

    /** The key the server sent in its first packet. */
    public static byte[] getServerKey() {
        return serverKey;
    }

    public static void setServerKey(byte[] key) {
        serverKey = key;
    }

    public final int getKind() {
        return kind;
    }

    public final int getTransactionId() {
        return transactionId;
    }

    public final long getCreatedTime() {
        return createdTime;
    }

    /** Starts the time the reply is waited for. */
    public final void markSent() {
        createdTime = System.currentTimeMillis();
    }

    /** Drops the built packet, so that getBytes() builds it again with the current auth ticket. */
    public final void resetPacket() {
        bytes = null;
    }

    public final String getMessage() {
        return message;
    }

    public final int[] getIds() {
        return ids;
    }

    public final Device getDevice() {
        return device;
    }

    public final int getPresenceCode() {
        return presenceCode;
    }

    public final QueuedSubscriber getConversation() {
        return conversation;
    }

    public final Link getLink() {
        return link;
    }

    public final String getName() {
        return name;
    }

    /** The whole MSP packet. */
    public final byte[] getBytes() {
        if (bytes == null) {
            bytes = encode();
        }
        return bytes;
    }

    private byte[] encode() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(128);
        WbxmlEncoder enc = TokenTables.newEncoder();
        enc.setOutput(out);
        try {
            enc.startTag(0, 0x05);
            enc.startTag(0, 0x2E);
            writeInt(enc, 0, 0x09, transactionId);
            if (link != null) {
                writeInt(enc, 0, 0x0B, link.getId());
            }
            writeBytes(enc, 0, 0x26, authData);
            enc.startTag(0, 0x0E);
            enc.addNamedToken(0, service, null);
            if (method != 0) {
                enc.addNamedToken(0, method, null);
            }
            if (revision != -1) {
                enc.writeNumber(0, 6, revision);
            }
            enc.endTag();
            enc.endTag();
            enc.startTag(0, 0x27);
            writeOperation(enc);
            enc.endTag();
            enc.endTag();
            enc.flush();
        } catch (IOException e) {
        }
        return frame(out.toByteArray());
    }

    /**
     * The plain packet of a WBXML document: F1 02 04, length (little-endian), 00, F2, no key field,
     * F3 02 01, flag 0 (plain), one byte skipped, then the payload: trailer length 0, two unused
     * bytes, the WBXML.
     */
    public static byte[] frame(byte[] wbxml) {
        byte[] packet = new byte[18 + wbxml.length];
        int length = packet.length;
        packet[0] = (byte) 0xF1;
        packet[1] = 0x02;
        packet[2] = 0x04;
        packet[3] = (byte) length;
        packet[4] = (byte) (length >> 8);
        packet[5] = (byte) (length >> 16);
        packet[6] = (byte) (length >> 24);
        packet[8] = (byte) 0xF2;
        packet[10] = (byte) 0xF3;
        packet[11] = 0x02;
        packet[12] = 0x01;
        System.arraycopy(wbxml, 0, packet, 18, wbxml.length);
        return packet;
    }

    // Attributes with a value are queued before name-only tokens, and no element with attributes
    // has content of its own: the two sequences WbxmlEncoder gets wrong.
    private void writeOperation(WbxmlEncoder enc) throws IOException {
        switch (kind) {
            case SESSION:
                enc.startTag(0, 34);
                writeText(enc, 4, 6, MsnClient.gatewayId);
                writeText(enc, 4, 7, MsnClient.clientKey);
                writeInt(enc, 4, 8, MsnClient.localeId);
                writeInt(enc, 4, 9, MsnClient.charsetCode);
                writeBytes(enc, 4, 10, sessionData);
                enc.endTag();
                break;
            case LOGIN:
                enc.startTag(0, 17);
                enc.addNamedToken(0, flag ? 47 : 48, null); // c:messenger=True|False
                enc.addNamedToken(0, hotmail ? 25 : 46, null); // c:hotmail=True|False
                writeText(enc, 0, 5, message);
                writeText(enc, 0, 10, password);
                enc.endTag();
                break;
            case PRESENCE:
                enc.startTag(2, 8);
                enc.addNamedToken(1, presenceCode, null); // mc:status=...
                enc.addNamedToken(2, flag ? 31 : 32, null); // sip:mobilelogin=True|False
                writeInt(enc, 2, 9, number);
                enc.endTag();
                break;
            case RENAME:
                enc.startTag(0, 24);
                enc.addNamedToken(0, 5, String.valueOf(number)); // c:id
                enc.startTag(1, 16);
                writeText(enc, 1, 6, name);
                enc.endTag();
                enc.endTag();
                break;
            case ADD:
                enc.startTag(0, 16);
                enc.startTag(1, 7);
                writeText(enc, 1, 5, message);
                if (ids != null) {
                    enc.startTag(1, 9);
                    enc.writeIntArray(ids);
                    enc.endTag();
                }
                enc.endTag();
                enc.endTag();
                break;
            case REPLACE:
                enc.startTag(0, 24);
                enc.addNamedToken(0, 5, String.valueOf(number)); // c:id
                enc.startTag(1, 7);
                enc.addNamedToken(1, 5, String.valueOf(number)); // mc:id
                writeText(enc, 1, 5, device.getAddress());
                if (device.isBlocked()) {
                    enc.startTag(1, 8);
                    enc.endTag();
                }
                enc.endTag();
                enc.endTag();
                break;
            case DELETE:
                enc.startTag(0, 22);
                enc.addNamedToken(0, 5, String.valueOf(number)); // c:id
                enc.endTag();
                break;
            case OPEN_CALL:
                enc.startTag(2, 10);
                writeParticipant(enc, device);
                enc.endTag();
                break;
            case INVITE:
                enc.startTag(2, 13);
                writeParticipant(enc, device);
                enc.endTag();
                break;
            case MESSAGE:
                enc.startTag(2, 14);
                enc.startTag(2, 32);
                enc.writeOpaque(number, number == 65001 ? MsnUtils.stringToUtf8Bytes(message) : message.getBytes());
                enc.endTag();
                enc.endTag();
                break;
            case LEAVE:
                writeEmpty(enc, 2, 15);
                break;
            case CALL_LIST:
                writeEmpty(enc, 0, 25);
                break;
            case PROFILE_QUERY:
            case CONTACT_QUERY:
                writeEmpty(enc, 0, 19);
                break;
            case PROFILE_SYNC:
            case PROFILE_REFRESH:
            case CONTACT_SYNC:
                writeEmpty(enc, 0, 20);
                break;
            case SIGN_OUT:
                writeEmpty(enc, 0, 35);
                break;
            default: // PING
                writeEmpty(enc, 0, 36);
                break;
        }
    }

    /** (2,19) with sip:id when the contact's id is known, and (2,5) its address. */
    private static void writeParticipant(WbxmlEncoder enc, Device device) throws IOException {
        enc.startTag(2, 19);
        if (device.getId() != -1) {
            enc.addNamedToken(2, 5, String.valueOf(device.getId()));
        }
        writeText(enc, 2, 5, device.getAddress());
        enc.endTag();
    }

    private static void writeEmpty(WbxmlEncoder enc, int page, int tag) {
        enc.startTag(page, tag);
        enc.endTag();
    }

    private static void writeInt(WbxmlEncoder enc, int page, int tag, int value) {
        enc.startTag(page, tag);
        enc.writeDigits(String.valueOf(value));
        enc.endTag();
    }

    /** UTF-8 text (C1 65001); null writes the element empty. */
    private static void writeText(WbxmlEncoder enc, int page, int tag, String text) throws IOException {
        enc.startTag(page, tag);
        enc.writeOpaque(65001, MsnUtils.stringToUtf8Bytes(text));
        enc.endTag();
    }

    /** Opaque bytes (C3); null writes nothing. */
    private static void writeBytes(WbxmlEncoder enc, int page, int tag, byte[] data) throws IOException {
        if (data == null) {
            return;
        }
        enc.startTag(page, tag);
        enc.writeBytes(data);
        enc.endTag();
    }
}
