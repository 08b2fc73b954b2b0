package messaging;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import app.wbxml.dom.WbxmlNode;
import messaging.text.DeviceCatalog;
import messaging.text.PacketDecoder;
import messaging.text.Task;
import standin.StandIn;

/**
 * Test helper: a second account that signs in to the stand-in with the same packets the MIDlet sends (built by the
 * program's own Task and read by its own PacketDecoder), so that a test can watch and answer the MIDlet.
 */
public final class Peer {

    private final byte[] ticket;
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;

    /** Starts a session (HTTP) and connects to the messaging server through its SOCKS5 handshake. */
    public Peer(StandIn standIn) throws IOException {
        Task start = Task.createSession();
        byte[] auth = " ".getBytes();
        byte[] packet = start.getBytes();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(body);
        data.writeInt(8 + auth.length + packet.length);
        data.writeInt(auth.length);
        data.write(auth);
        data.write(packet);
        Socket http = new Socket("127.0.0.1", standIn.httpPort());
        http.getOutputStream().write(("POST /msp HTTP/1.0\r\nX-Language: 0\r\nContent-Length: " + body.size() + "\r\n\r\n")
                .getBytes("ISO-8859-1"));
        http.getOutputStream().write(body.toByteArray());
        byte[] reply = readAll(http.getInputStream());
        http.close();
        String text = new String(reply, "ISO-8859-1");
        int at = text.indexOf("\r\n\r\n") + 4;
        int length = 0;
        for (int i = 0; i < 4; i++) {
            length = (length << 4) + (reply[at + i] - '0');
        }
        byte[] sessionReply = new byte[length];
        System.arraycopy(reply, at + 4, sessionReply, 0, length);
        ticket = WbxmlNode.findChild(decode(sessionReply).getBody(), 0, 38).getBytes();
        String proxy = text.substring(text.indexOf("<Proxy>") + 7, text.indexOf("</Proxy>"));
        socket = new Socket("127.0.0.1", Integer.parseInt(proxy.substring(proxy.indexOf(':') + 1)));
        socket.setSoTimeout(5000);
        in = socket.getInputStream();
        out = socket.getOutputStream();
        out.write(new byte[] {5, 1, 0});
        new DataInputStream(in).readFully(new byte[2]);
        out.write(new byte[] {5, 1, 0, 3, 1, 'x', 0, 80});
        new DataInputStream(in).readFully(new byte[10]);
    }

    /** Signs in and reads the replies up to the call list, as the MIDlet does. */
    public Peer signIn(String address) throws IOException {
        ask(Task.create(address, "secret", true, false));
        ask(Task.create(240, (byte) 22, true));
        ask(Task.createProfileQuery());
        ask(Task.createContactListQuery());
        ask(Task.createSipQuery());
        return this;
    }

    public void send(Task task) throws IOException {
        Task.setAuthData(ticket);
        task.resetPacket();
        out.write(task.getBytes());
        out.flush();
    }

    /** Sends a request and reads packets up to its reply. */
    public PacketDecoder ask(Task task) throws IOException {
        send(task);
        PacketDecoder packet;
        do {
            packet = read();
        } while (packet.getTransactionId() != task.getTransactionId());
        return packet;
    }

    /** The next packet the server sends. */
    public PacketDecoder read() throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] head = new byte[8];
        data.readFully(head);
        int length = (head[3] & 255) | (head[4] & 255) << 8 | (head[5] & 255) << 16 | (head[6] & 255) << 24;
        byte[] packet = new byte[length];
        System.arraycopy(head, 0, packet, 0, 8);
        data.readFully(packet, 8, length - 8);
        return decode(packet);
    }

    /** Reads packets until one carries the body tag; fails after the socket's time-out. */
    public PacketDecoder await(int serviceId, int bodyTag) throws IOException {
        while (true) {
            PacketDecoder packet = read();
            if (packet.getServiceId() == serviceId && packet.getBody() != null && packet.getBody().tagId == bodyTag) {
                return packet;
            }
        }
    }

    public void close() throws IOException {
        socket.close();
    }

    private static PacketDecoder decode(byte[] packet) throws IOException {
        PacketDecoder decoder = new PacketDecoder(packet);
        if (!decoder.parse()) {
            throw new IOException("unreadable packet");
        }
        decoder.resolve(new DeviceCatalog(), new DeviceCatalog());
        return decoder;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1; ) {
            all.write(b);
        }
        return all.toByteArray();
    }
}
