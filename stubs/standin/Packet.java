package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import app.wbxml.TokenTables;
import app.wbxml.WbxmlEncoder;
import messaging.text.DeviceCatalog;
import messaging.text.PacketDecoder;
import messaging.text.Task;

/**
 * Part of the stand-in for the messaging server (see MessagingServer): one MSP packet as it goes
 * over the socket and inside the session-start HTTP exchange. Reading uses the client's own
 * PacketDecoder; writing uses the project's WbxmlEncoder, keeping to the calls it writes right
 * (valued attributes before name-only ones, no content on an element with attributes,
 * c:changenumber only through writeNumber right before the element ends).
 *
 * <pre>
 * F1 02 04, length (uint32 little-endian, whole packet), 00, F2, 00 (no key field), F3 02 01,
 * flag 00 (plain), 00, then the payload: trailer length 00, 00 00, the WBXML document
 * </pre>
 */
final class Packet {

    static final int ROOT = 0x05, CONTEXT = 0x2E, TXID = 0x09, SENDER = 0x07, CALL = 0x0B, TICKET = 0x26,
            RESPONSE = 0x28, NOTIFICATION = 0x0E, BODY = 0x27;

    private final ByteArrayOutputStream wbxml = new ByteArrayOutputStream();
    private final WbxmlEncoder enc = TokenTables.newEncoder();
    private int depth;

    private Packet() {
        enc.setOutput(wbxml);
        open(0, ROOT);
    }

    /** Reads one whole packet, or returns null at the end of the stream. */
    static byte[] read(InputStream in) throws IOException {
        byte[] header = new byte[8];
        if (!readFully(in, header, 0)) {
            return null;
        }
        if ((header[0] & 255) != 0xF1 || header[1] != 2 || header[2] != 4 || header[7] != 0) {
            throw new IOException("not an MSP packet");
        }
        int length = (header[3] & 255) | (header[4] & 255) << 8 | (header[5] & 255) << 16 | (header[6] & 255) << 24;
        if (length < 8 || length > 1 << 20) {
            throw new IOException("bad MSP packet length " + length);
        }
        byte[] packet = new byte[length];
        System.arraycopy(header, 0, packet, 0, 8);
        return readFully(in, packet, 8) ? packet : null;
    }

    private static boolean readFully(InputStream in, byte[] into, int offset) throws IOException {
        while (offset < into.length) {
            int n = in.read(into, offset, into.length - offset);
            if (n < 0) {
                return false;
            }
            offset += n;
        }
        return true;
    }

    /** The decoded request as MsnClient decodes replies, or null if it is no MSP packet. */
    static PacketDecoder decode(byte[] packet) {
        PacketDecoder decoder = new PacketDecoder(packet);
        if (!decoder.parse()) {
            return null;
        }
        decoder.resolve(new DeviceCatalog(), new DeviceCatalog());
        return decoder;
    }

    /**
     * Root and context; the context holds the echoed transaction id, the call id and the sender
     * (each left out when not positive) and, for a service other than 0, the response (0x28) or
     * notification (0x0E) element with c:service and c:changenumber (left out when negative).
     * The body (0x27) is left open for the caller.
     */
    static Packet envelope(int txid, int callId, int senderId, int resultTag, int service, int changeNumber) {
        Packet p = new Packet();
        p.open(0, CONTEXT);
        if (txid > 0) {
            p.number(0, TXID, txid);
        }
        if (callId > 0) {
            p.number(0, CALL, callId);
        }
        if (senderId > 0) {
            p.number(0, SENDER, senderId);
        }
        if (service != 0) {
            p.open(0, resultTag);
            p.flag(0, service);
            if (changeNumber >= 0) {
                p.enc.writeNumber(0, 6, changeNumber);
            }
            p.close();
        }
        p.close();
        p.open(0, BODY);
        return p;
    }

    Packet open(int page, int tag) {
        enc.startTag(page, tag);
        depth++;
        return this;
    }

    Packet close() {
        enc.endTag();
        depth--;
        return this;
    }

    /** A name-only attribute token, e.g. c:status=success; after every valued one. */
    Packet flag(int page, int code) {
        enc.addNamedToken(page, code, null);
        return this;
    }

    /** A valued attribute such as c:id or mc:changenumber. */
    Packet attr(int page, int code, int value) {
        enc.addNamedToken(page, code, String.valueOf(value));
        return this;
    }

    /** An element holding UTF-8 text (empty when there is none). */
    Packet text(int page, int tag, String text) {
        open(page, tag);
        try {
            if (text != null) {
                enc.writeOpaque(65001, text.getBytes("UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return close();
    }

    Packet number(int page, int tag, int value) {
        open(page, tag);
        enc.writeDigits(String.valueOf(value));
        return close();
    }

    Packet bytes(int page, int tag, byte[] value) {
        open(page, tag);
        try {
            enc.writeBytes(value);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return close();
    }

    Packet ints(int page, int tag, int[] values) {
        open(page, tag);
        try {
            enc.writeIntArray(values);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return close();
    }

    /** Closes what is open and frames the document. */
    byte[] bytes() {
        while (depth > 0) {
            close();
        }
        try {
            enc.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Task.frame(wbxml.toByteArray());
    }

    static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
