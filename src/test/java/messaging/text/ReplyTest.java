/*
 * Builds server replies by hand and checks what PacketDecoder.parse and resolve return for them.
 * Each reply is WBXML written with the app.wbxml encoder, prefixed with three bytes and wrapped in
 * the packet frame. frame lays down the header with a little-endian total length, then the key
 * field, the flag and the payload. context opens the envelope, which each caller must close. parse
 * asserts that decoding succeeds and resolves against a given contact catalog. The last two tests
 * feed packets that parse has to reject.
 */
package messaging.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.wbxml.TokenTables;
import app.wbxml.WbxmlEncoder;
import app.wbxml.dom.WbxmlNode;
import java.io.ByteArrayOutputStream;
import messaging.CipherWrapper;
import messaging.MsnUtils;
import org.junit.Test;

/**
 * Replies written as the stand-in server writes them: PacketDecoder gives MsnClient the values it
 * reads, DeviceCatalog reads the contact list, and an encrypted payload (flag 1) decrypts.
 */
public class ReplyTest {

    /** Plain packet: header, F2, key field (or 00), F3 02 01, flag, skip, trailer length 0, 2 bytes. */
    private static byte[] frame(byte[] field, int flag, byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xF1);
        out.write(2);
        out.write(4);
        // Total packet length: 8 header bytes, the F2 marker, the field, the five bytes from F3 to
        // the skip byte, then the payload; with field {0} and a 10-byte payload it is 8+1+1+5+10 =
        // 25.
        int length = 8 + 1 + field.length + 5 + payload.length;
        for (int i = 0; i < 4; i++) {
            // write keeps only the low 8 bits of its argument, so the length goes out low byte
            // first; 25 becomes 19 00 00 00.
            out.write(length >> (8 * i));
        }
        out.write(0);
        out.write(0xF2);
        out.write(field, 0, field.length);
        out.write(0xF3);
        out.write(2);
        out.write(1);
        out.write(flag);
        out.write(0);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    private static byte[] payload(ByteArrayOutputStream wbxml) {
        byte[] doc = wbxml.toByteArray();
        // The WBXML document starts at offset 3, after three zero bytes.
        byte[] payload = new byte[3 + doc.length];
        System.arraycopy(doc, 0, payload, 3, doc.length);
        return payload;
    }

    /**
     * Leaves tags 0x05 and 0x2E and the result tag open. Each caller closes the result and 0x2E,
     * opens the body 0x27, and closes 0x05 last. A txid of -1 leaves out the transaction id
     * element.
     */
    private static void context(WbxmlEncoder enc, int txid, int result, int service) {
        enc.startTag(0, 0x05);
        enc.startTag(0, 0x2E);
        if (txid != -1) {
            enc.startTag(0, 0x09);
            enc.writeDigits(String.valueOf(txid));
            enc.endTag();
        }
        enc.startTag(0, result);
        enc.addNamedToken(0, service, null);
    }

    private static PacketDecoder parse(byte[] packet, DeviceCatalog contacts) {
        PacketDecoder decoder = new PacketDecoder(packet);
        assertTrue(decoder.parse());
        // The second catalog is always a new, empty one in these tests.
        decoder.resolve(contacts, new DeviceCatalog());
        return decoder;
    }

    @Test
    public void sessionStartReply() throws Exception {
        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        WbxmlEncoder enc = TokenTables.newEncoder();
        enc.setOutput(wbxml);
        // Transaction 17, result tag 0x28 and service 10 as a named token; the next two endTag
        // calls close the result and 0x2E.
        context(enc, 17, 0x28, 10);
        enc.endTag();
        enc.endTag();
        enc.startTag(0, 0x27);
        enc.startTag(0, 34);
        enc.addNamedToken(0, 19, null);
        enc.startTag(0, 38);
        enc.writeBytes("TICKET".getBytes());
        enc.endTag();
        enc.startTag(4, 5);
        enc.startTag(4, 17);
        enc.writeDigits("60");
        enc.endTag();
        enc.startTag(4, 18);
        enc.writeDigits("30");
        enc.endTag();
        // These four calls close (4,5), tag 34, the body 0x27 and finally 0x05.
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.flush();

        // Field {0} with flag 0 gives a plain packet whose payload is not encrypted.
        PacketDecoder packet = parse(frame(new byte[] {0}, 0, payload(wbxml)), new DeviceCatalog());
        assertEquals(10, packet.getServiceId());
        assertTrue(packet.isSuccess());
        assertEquals(17, packet.getTransactionId());
        assertNull(packet.getErrorNode());
        WbxmlNode body = packet.getBody();
        assertEquals(34, body.tagId);
        assertEquals(19, body.getAttribute("c:status").getCode());
        assertArrayEquals("TICKET".getBytes(), PacketDecoder.findChild(body, 0, 38).getBytes());
        WbxmlNode options = PacketDecoder.findChild(body, 4, 5);
        assertEquals(60, PacketDecoder.findChild(options, 4, 17).getInt());
        assertEquals(30, PacketDecoder.findChild(options, 4, 18).getInt());
    }

    @Test
    public void contactListReply() throws Exception {
        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        WbxmlEncoder enc = TokenTables.newEncoder();
        enc.setOutput(wbxml);
        context(enc, 5, 0x28, 11);
        // The test reads this number back as the result's c:changenumber attribute, 7.
        enc.writeNumber(0, 6, 7);
        enc.endTag();
        enc.endTag();
        enc.startTag(0, 0x27);
        enc.startTag(0, 25);
        enc.startTag(0, 19);
        enc.addNamedToken(0, 19, null);
        // the contact names group 1, which comes after it
        enc.startTag(1, 7);
        // Contact id 4 and change number 2, read back through findDeviceById(4) and
        // getChangeNumber.
        enc.addNamedToken(1, 5, "4");
        enc.addNamedToken(1, 6, "2");
        enc.addNamedToken(1, 7, null);
        enc.startTag(1, 5);
        enc.writeOpaque(65001, MsnUtils.stringToUtf8Bytes("amy@example.com"));
        enc.endTag();
        enc.startTag(1, 6);
        enc.writeOpaque(65001, MsnUtils.stringToUtf8Bytes("Amy"));
        enc.endTag();
        // An empty (1,8) element; the test expects it to mark the contact as blocked.
        enc.startTag(1, 8);
        enc.endTag();
        enc.startTag(1, 9);
        enc.writeIntArray(new int[] {1});
        enc.endTag();
        enc.endTag();
        enc.startTag(1, 10);
        enc.addNamedToken(1, 5, "1");
        enc.startTag(1, 6);
        enc.writeOpaque(65001, MsnUtils.stringToUtf8Bytes("Friends"));
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.flush();

        PacketDecoder packet = parse(frame(new byte[] {0}, 0, payload(wbxml)), new DeviceCatalog());
        assertEquals(11, packet.getServiceId());
        assertEquals(25, packet.getBody().tagId);
        assertEquals(7, packet.getResult().getAttribute("c:changenumber").getNumber());
        WbxmlNode list = packet.getBody().firstChild();
        assertEquals(19, list.getAttribute("c:status").getCode());

        // as MsnClient.handleContactList walks the items
        DeviceCatalog contacts = new DeviceCatalog();
        // Items go to the catalog in document order, so the pending count is 1 right after the
        // contact and drops to 0 only once the group node is applied.
        for (WbxmlNode item = list.firstChild(); item != null; item = item.next()) {
            if (item.tagId == 7) {
                contacts.parseDevice(item, false, true);
                assertEquals(1, contacts.getPendingCount());
            } else {
                contacts.updateFromNode(item);
            }
        }
        assertEquals(0, contacts.getPendingCount());
        Device amy = contacts.findDeviceById(4);
        assertSame(amy, contacts.findDevice("amy@example.com"));
        assertEquals("Amy", amy.getDisplayName());
        assertEquals(2, amy.getChangeNumber());
        assertTrue(amy.isBlocked());
        ContactGroup group = (ContactGroup) contacts.getGroups().elementAt(0);
        assertEquals("Friends", group.getName());
        assertSame(amy, group.getDevices().elementAt(0));
        assertEquals(1, group.getMemberCount());
    }

    @Test
    public void encryptedMessageNotification() throws Exception {
        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        WbxmlEncoder enc = TokenTables.newEncoder();
        enc.setOutput(wbxml);
        // Built without context: the session node carries sender id 42 (0x07) and session id 3
        // (0x0B) instead of a transaction id, and a result holding only service 13.
        enc.startTag(0, 0x05);
        enc.startTag(0, 0x2E);
        enc.startTag(0, 0x07);
        enc.writeDigits("42");
        enc.endTag();
        enc.startTag(0, 0x0B);
        enc.writeDigits("3");
        enc.endTag();
        enc.startTag(0, 0x0E);
        enc.addNamedToken(0, 13, null);
        enc.endTag();
        enc.endTag();
        enc.startTag(0, 0x27);
        enc.startTag(2, 14);
        enc.startTag(2, 32);
        enc.writeOpaque(65001, MsnUtils.stringToUtf8Bytes("hello \u4e2d"));
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.flush();

        // Creating a session stores a new session key in Task's static state; the decoder has to
        // find that same key to decrypt the flag-1 packet below.
        Task.createSession();
        int counter = 0x0102;
        byte[] cipher = new CipherWrapper(Task.getSessionKey()).encryptWithCounter(counter, payload(wbxml));
        // The key field carries the counter low byte first at offsets 2 and 3, so 0x0102 goes in
        // as 02 01.
        byte[] field = new byte[] {0x04, 0, (byte) counter, (byte) (counter >> 8), 0};
        DeviceCatalog contacts = new DeviceCatalog();
        Device bob = new Device(42, "bob@example.com");
        contacts.addDevice(bob);

        // Flag 1 marks the payload as encrypted; bob is in the catalog, so sender id 42 resolves
        // to that very Device.
        PacketDecoder packet = parse(frame(field, 1, cipher), contacts);
        assertEquals(13, packet.getServiceId());
        // There is no success code, because the result element holds only the service token.
        assertFalse(packet.isSuccess());
        assertEquals(14, packet.getBody().tagId);
        assertEquals(3, packet.getSessionId());
        assertEquals(42, packet.getSenderId());
        assertSame(bob, packet.getSender());
        assertEquals("hello \u4e2d", packet.getMessageNode().firstChild().firstChild().getText());
    }

    private static byte[] shortReply() throws Exception {
        ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
        WbxmlEncoder enc = TokenTables.newEncoder();
        enc.setOutput(wbxml);
        context(enc, 17, 0x28, 10);
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.flush();
        return payload(wbxml);
    }

    @Test
    public void undecryptableReplyIsDropped() throws Exception {
        assertTrue(new PacketDecoder(frame(new byte[] {0}, 0, shortReply())).parse());
        // With the session data cleared there is no key. The same reply sent with flag 1 must then
        // make parse return false, since an exception would fail the test.
        Task.setSessionData(null);
        assertFalse(new PacketDecoder(frame(new byte[] {0}, 1, shortReply())).parse());
    }

    @Test
    public void truncatedReplyIsDropped() throws Exception {
        byte[] reply = shortReply();
        // frame computes the length from the cut payload, so the header still matches; the failure
        // has to come from the WBXML missing its last two bytes.
        byte[] cut = new byte[reply.length - 2];
        System.arraycopy(reply, 0, cut, 0, cut.length);
        assertFalse(new PacketDecoder(frame(new byte[] {0}, 0, cut)).parse());
    }
}
