/*
 * Turns each kind of Task into bytes and decodes them back with PacketDecoder. Each test checks
 * the service, the body element's page and tag, and the attributes and children each request
 * carries. read checks the frame header, checks that the transaction id survives, and expects no
 * success code on a request; child fails with the page and tag it could not find. Tasks depend on
 * static state in Task (the auth ticket and the session data), so the order of steps inside
 * sessionStartAndSignIn matters.
 */
package messaging.text;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.wbxml.dom.WbxmlNode;
import org.junit.Test;

/**
 * Each request reads back, through PacketDecoder and app.wbxml (as the stand-in server reads it),
 * to the elements task_format.md gives.
 */
public class TaskTest {

    private static PacketDecoder read(Task task) {
        byte[] bytes = task.getBytes();
        assertEquals(0xF1, bytes[0] & 255);
        // Bytes 3 to 6 hold the total length low byte first; the top byte needs no mask because
        // shifting it by 24 puts its sign bit where the int's belongs.
        assertEquals(bytes.length, (bytes[3] & 255) | (bytes[4] & 255) << 8 | (bytes[5] & 255) << 16 | bytes[6] << 24);
        PacketDecoder packet = new PacketDecoder(bytes);
        assertTrue(packet.parse());
        packet.resolve(new DeviceCatalog(), new DeviceCatalog());
        assertEquals(task.getTransactionId(), packet.getTransactionId());
        // A request carries no success code in its result, unlike a successful reply.
        assertFalse(packet.isSuccess());
        return packet;
    }

    private static WbxmlNode child(WbxmlNode node, int page, int tag) {
        WbxmlNode child = WbxmlNode.findChild(node, page, tag);
        assertNotNull("(" + page + "," + tag + ")", child);
        return child;
    }

    private static void assertOperation(PacketDecoder packet, int service, int page, int tag) {
        assertEquals(service, packet.getServiceId());
        assertEquals(page, packet.getBody().codePage);
        assertEquals(tag, packet.getBody().tagId);
    }

    private static int changeNumber(PacketDecoder packet) {
        return packet.getResult().getAttribute("c:changenumber").getNumber();
    }

    @Test
    public void sessionStartAndSignIn() {
        // With no auth data set yet, the session-start packet must carry no ticket element
        // (0,0x26).
        Task.setAuthData(null);
        Task task = Task.createSession();
        assertEquals(1, task.getKind());
        PacketDecoder packet = read(task);
        assertOperation(packet, 10, 0, 34);
        assertNull(WbxmlNode.findChild(packet.getSessionNode(), 0, 0x26));
        // createSession makes 24 bytes of session data, sends them in (4,10) and uses the same
        // bytes as the session key.
        assertEquals(24, Task.getSessionData().length);
        assertArrayEquals(Task.getSessionData(), child(packet.getBody(), 4, 10).getBytes());
        assertArrayEquals(Task.getSessionData(), Task.getSessionKey());

        Task.setAuthData(new byte[] {1, 2, 3});
        // The flags true and false come back as c:messenger and c:hotmail; the address and
        // password land in (0,5) and (0,10).
        packet = read(Task.create("amy@example.com", "p\u00e455", true, false));
        assertOperation(packet, 8, 0, 17);
        assertArrayEquals(new byte[] {1, 2, 3}, child(packet.getSessionNode(), 0, 0x26).getBytes());
        assertTrue(packet.getBody().getAttribute("c:messenger").asBoolean());
        assertFalse(packet.getBody().getAttribute("c:hotmail").asBoolean());
        assertEquals("amy@example.com", child(packet.getBody(), 0, 5).getText());
        assertEquals("p\u00e455", child(packet.getBody(), 0, 10).getText());

        // Rebuilt before sending, the packet carries the ticket current then.
        task = Task.createPing();
        // The packet is first built while the ticket is still {1,2,3}; after the ticket changes,
        // resetPacket must make the next read see {9}.
        task.getBytes();
        Task.setAuthData(new byte[] {9});
        task.resetPacket();
        packet = read(task);
        assertArrayEquals(new byte[] {9}, child(packet.getSessionNode(), 0, 0x26).getBytes());
        assertEquals(0, task.getKind());
        assertOperation(packet, 10, 0, 36);
        assertEquals(3, Task.createSignOut().getKind());
        assertOperation(read(Task.createSignOut()), 10, 0, 35);
    }

    @Test
    public void presenceAndProfile() {
        // Arguments are lifetime 240, presence code 22 and mobile login; they read back from
        // (2,9), mc:status and sip:mobilelogin.
        Task task = Task.create(240, (byte) 22, true);
        assertEquals(7, task.getKind());
        assertEquals(22, task.getPresenceCode());
        PacketDecoder packet = read(task);
        assertOperation(packet, 13, 2, 8);
        assertEquals(22, packet.getBody().getAttribute("mc:status").getCode());
        assertTrue(packet.getBody().getAttribute("sip:mobilelogin").asBoolean());
        assertEquals(240, child(packet.getBody(), 2, 9).getInt());
        packet = read(Task.create(0, (byte) 21, false));
        assertEquals(21, packet.getBody().getAttribute("mc:status").getCode());
        assertFalse(packet.getBody().getAttribute("sip:mobilelogin").asBoolean());

        packet = read(Task.createProfileQuery());
        assertOperation(packet, 12, 0, 19);
        // A plain query sends no change number; sync and refresh both use tag 20 and carry the
        // number given.
        assertNull(packet.getResult().getAttribute("c:changenumber"));
        packet = read(Task.createProfileSync(5));
        assertOperation(packet, 12, 0, 20);
        assertEquals(5, changeNumber(packet));
        assertEquals(6, changeNumber(read(Task.createProfileRefresh(6))));

        // Rename with change number 7 and id 31; the new name sits in (1,6) inside (1,16).
        task = Task.create(7, 31, "Amy \u263a");
        assertEquals("Amy \u263a", task.getName());
        packet = read(task);
        assertOperation(packet, 12, 0, 24);
        assertEquals(7, changeNumber(packet));
        assertEquals(31, packet.getBody().getAttribute("c:id").getNumber());
        assertEquals("Amy \u263a", child(child(packet.getBody(), 1, 16), 1, 6).getText());
    }

    @Test
    public void contactList() {
        assertOperation(read(Task.createContactListQuery()), 11, 0, 19);
        PacketDecoder packet = read(Task.createContactSync(12));
        assertOperation(packet, 11, 0, 20);
        assertEquals(12, changeNumber(packet));

        // 300 does not fit in a byte, so the group ids must come back as full integers.
        Task task = Task.create(12, "bob@example.com", new int[] {1, 300});
        assertEquals(18, task.getKind());
        assertEquals("bob@example.com", task.getMessage());
        packet = read(task);
        assertOperation(packet, 11, 0, 16);
        WbxmlNode contact = child(packet.getBody(), 1, 7);
        assertEquals("bob@example.com", child(contact, 1, 5).getText());
        assertArrayEquals(new int[] {1, 300}, child(contact, 1, 9).getIntArray());

        Device bob = new Device(44, "bob@example.com", 3);
        // With allowed cleared on these settings, the contact element gains an empty (1,8); a
        // fresh getSettings() from bob is expected to give none.
        Device blocked = bob.getSettings();
        blocked.setAllowed(false);
        packet = read(Task.create(12, blocked, bob));
        assertOperation(packet, 11, 0, 24);
        assertEquals(44, packet.getBody().getAttribute("c:id").getNumber());
        contact = child(packet.getBody(), 1, 7);
        assertEquals(44, contact.getAttribute("mc:id").getNumber());
        assertNotNull(WbxmlNode.findChild(contact, 1, 8));
        contact = child(read(Task.create(12, bob.getSettings(), bob)).getBody(), 1, 7);
        assertNull(WbxmlNode.findChild(contact, 1, 8));

        // Delete request: change number 13, with the contact id 44 as c:id.
        task = Task.create(13, bob);
        assertEquals(bob, task.getDevice());
        packet = read(task);
        assertOperation(packet, 11, 0, 22);
        assertEquals(13, changeNumber(packet));
        assertEquals(44, packet.getBody().getAttribute("c:id").getNumber());
    }

    @Test
    public void calls() {
        Device bob = new Device(44, "bob@example.com");
        // A call to a device with a known id puts that id on the participant (2,19) as sip:id,
        // next to the address; c:method is 36.
        Task task = Task.forDevice(bob, 2, null);
        assertEquals(9, task.getKind());
        PacketDecoder packet = read(task);
        assertOperation(packet, 13, 2, 10);
        assertEquals(36, packet.getResult().getAttribute("c:method").getCode());
        WbxmlNode participant = child(packet.getBody(), 2, 19);
        assertEquals(44, participant.getAttribute("sip:id").getNumber());
        assertEquals("bob@example.com", child(participant, 2, 5).getText());
        // A device known only by its address gets no sip:id attribute (code 5) on its participant.
        participant = child(read(Task.forDevice(new Device("new@example.com"), 2, null)).getBody(), 2, 19);
        assertNull(participant.getAttribute(5));
        assertEquals("new@example.com", child(participant, 2, 5).getText());

        Link link = new Link(3);
        // The link's id 3 becomes the packet's session id; an invite uses c:method 37 and puts the
        // invitee's id on (2,19).
        packet = read(Task.create(link, new Device(45, "cy@example.com"), 2));
        assertOperation(packet, 13, 2, 13);
        assertEquals(3, packet.getSessionId());
        assertEquals(37, packet.getResult().getAttribute("c:method").getCode());
        assertEquals(45, child(packet.getBody(), 2, 19).getAttribute(5).getNumber());

        task = Task.create(link, 65001, "hello \u4e2d :)");
        assertEquals(link, task.getLink());
        packet = read(task);
        assertOperation(packet, 13, 2, 14);
        assertEquals(3, packet.getSessionId());
        assertEquals(35, packet.getResult().getAttribute("c:method").getCode());
        // the path MsnClient reads an incoming message by
        assertEquals("hello \u4e2d :)", packet.getMessageNode().firstChild().firstChild().getText());

        // Leaving the call uses tag 15 and the same session id.
        packet = read(Task.forLink(link));
        assertOperation(packet, 13, 2, 15);
        assertEquals(3, packet.getSessionId());
        assertOperation(read(Task.createSipQuery()), 13, 0, 25);
    }
}
