/*
 * Turns one framed packet into a tree of WbxmlNode objects and then picks named parts out of that
 * tree. The constructor only stores the bytes and reads the session and server keys from Task.
 * parse must run next: it checks the header, may store a first server key in Task, decrypts when
 * flagged, and builds the tree, returning false on any bad header, key mismatch, decrypt failure
 * or IOException. resolve runs after a successful parse and fills the context, service, body and
 * error nodes and the ids, looking the sender up in two catalogs. Until then the getters return
 * null, 0 or -1.
 */
package messaging.text;

import app.wbxml.TokenCodes;
import app.wbxml.TokenTables;
import app.wbxml.dom.WbxmlAttribute;
import app.wbxml.dom.WbxmlNode;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Vector;

import messaging.CipherWrapper;

/**
 * Decodes an MSP packet: checks the header, decrypts the payload when
 * flagged and parses the WBXML body into a WbxmlNode tree.
 */
public final class PacketDecoder {
    private byte[] rawData;
    private WbxmlNode rootElement;
    private int serviceId;
    private boolean success;
    private byte[] sessionKey;
    private byte[] serverKey;
    /**
     * Read from the 0x04 header field and passed to the decrypt; stays 0 when that field is
     * absent.
     */
    private int counter;
    /**
     * Only the value 1 makes parse decrypt the payload.
     */
    private int encryptFlag;

    // ---- parsed output fields ----
    private WbxmlNode contextElement;
    private WbxmlNode bodyElement;
    private WbxmlNode errorElement;
    private WbxmlNode serviceElement;
    private WbxmlNode bodyContent;
    private Device device;
    private int deviceId = -1;
    private int transactionId = -1;
    private byte sessionId = -1;

    public final WbxmlNode getSessionNode() {
        return contextElement;
    }

    public final WbxmlNode getMessageNode() {
        return bodyElement;
    }

    public final WbxmlNode getErrorNode() {
        return errorElement;
    }

    public final WbxmlNode getBody() {
        return bodyContent;
    }

    public final int getTransactionId() {
        return transactionId;
    }

    public final Device getSender() {
        return device;
    }

    public final byte getSessionId() {
        return sessionId;
    }

    public final int getSenderId() {
        return deviceId;
    }

    public final WbxmlNode getResult() {
        return serviceElement;
    }

    public static WbxmlNode findChild(WbxmlNode parent, int page, int tag) {
        return WbxmlNode.findChild(parent, page, tag);
    }

    public final int getServiceId() {
        return serviceId;
    }

    public final boolean isSuccess() {
        return success;
    }

    /**
     * Does nothing when parse built no root; every lookup below uses code page 0 and checks only
     * direct children.
     */
    public final void resolve(DeviceCatalog primary, DeviceCatalog secondary) {
        if (rootElement == null)
            return;

        contextElement = findChild(rootElement, 0, 0x2e);

        if (contextElement != null) {
            // optional info node; the context node is used when it is missing
            WbxmlNode info = findChild(contextElement, 0, 0x3f);
            if (info == null)
                info = contextElement;

            WbxmlNode infoId = findChild(info, 0, 0x08);
            if (infoId != null)
                infoId.getInt();

            WbxmlNode transactionIdNode = findChild(info, 0, 0x09);
            if (transactionIdNode != null)
                transactionId = transactionIdNode.getInt();

            WbxmlNode deviceNode = findChild(info, 0, 0x07);
            if (deviceNode != null) {
                deviceId = deviceNode.getInt();
                // The primary catalog is tried first and the secondary only on a miss; when
                // neither knows the id, deviceId is still kept but device stays null.
                Device dev = primary.findDeviceById(deviceId);
                if (dev == null) {
                    dev = secondary.findDeviceById(deviceId);
                }
                if (dev != null) {
                    device = dev;
                }
            }

            WbxmlNode sessionIdNode = findChild(contextElement, 0, 0x0b);
            if (sessionIdNode != null) {
                // The cast keeps only the low 8 bits, e.g. a value of 300 becomes 44.
                sessionId = (byte) sessionIdNode.getInt();
            }

            // tag 0x28 is preferred; the 0x0e fallback marks the packet as not a success
            WbxmlNode service = findChild(contextElement, 0, 0x28);
            // If neither tag exists, serviceElement stays null and success keeps its earlier
            // value.
            if (service == null) {
                WbxmlNode fallback = findChild(contextElement, 0, 0x0e);
                if (fallback != null) {
                    serviceElement = fallback;
                    success = false;
                }
            } else {
                serviceElement = service;
            }

            if (serviceElement != null) {
                WbxmlAttribute svcAttr = serviceElement.getAttribute("c:service");
                if (svcAttr != null) {
                    // serviceId stays 0 when the attribute is missing.
                    serviceId = svcAttr.getCode();
                }
            }
        }

        bodyElement = findChild(rootElement, 0, 0x27);
        if (bodyElement != null) {
            // Only the first child is kept as the body; its siblings are reached through the node
            // itself.
            bodyContent = bodyElement.firstChild();
        }

        errorElement = findChild(rootElement, 0, 0x1a);
    }

    /**
     * Keys are taken from Task here; parse may then replace a null server key both in this object
     * and in Task.
     */
    public PacketDecoder(byte[] data) {
        success = true;
        sessionKey = null;
        serverKey = null;
        deviceId = -1;
        transactionId = -1;
        sessionId = -1;
        serviceId = 0;
        counter = 0;
        encryptFlag = 0;

        rawData = data;
        sessionKey = Task.getSessionKey();
        serverKey = Task.getServerKey();
    }

    // Orders byte arrays by length first, then by signed byte value.
    private static int compareByteArray(byte[] first, byte[] second) {
        // A null first array sorts lower even when the second is also null, so two nulls never
        // compare equal. Bytes compare signed: {0x7f} against {(byte) 0x80} gives 1, since 0x80
        // reads as -128; {1,2} against {1,2,3} gives -1 by length alone.
        if (first == null)
            return -1;
        if (second == null)
            return 1;
        if (first.length > second.length)
            return 1;
        if (first.length < second.length)
            return -1;
        for (int i = 0; i < first.length; i++) {
            if (first[i] > second[i])
                return 1;
            if (first[i] < second[i])
                return -1;
        }
        return 0;
    }

    // MSP packet check
    public final boolean parse() {
        if (rawData == null || rawData.length == 0)
            return false;

        int offset = -1; // -1 flags when the packet is not suitable to parse.
        // Bytes 0 to 7 are skipped, so the mode marker is read at 8; the length test before it
        // needs at least 10 bytes.
        int pos = 8;

        // [0 --- 2] fixed bytes
        if (rawData.length > pos + 1
                && rawData[0] == (byte) 0xf1 && rawData[1] == 0x02 && rawData[2] == 0x04) {

            // [8] mode marker, followed by mode specific data
            if (rawData[pos++] != (byte) 0xf2) {
                // unsupported mode
            } else {
                byte field = rawData[pos++];
                if (field == 0x01) { // server key check
                    if (pos >= rawData.length)
                        return false;
                    // The length byte is signed, so values 0x80 and up read negative and are
                    // rejected; the strict bound also leaves the byte after the nonce in range for
                    // the next field read.
                    int nonceLength = rawData[pos++];
                    if (nonceLength < 0 || nonceLength >= rawData.length - pos)
                        return false;
                    byte[] srvNonce = new byte[nonceLength];
                    for (int i = 0; i < srvNonce.length; i++) {
                        srvNonce[i] = rawData[pos++];
                    }

                    field = rawData[pos++];
                    // The first decoder to see a key stores it in Task for later decoders; from
                    // then on a packet carrying different bytes fails parse.
                    if (serverKey == null) {
                        // store the server provided key
                        Task.setServerKey(srvNonce);
                        serverKey = srvNonce;
                    } else if (compareByteArray(serverKey, srvNonce) != 0) {
                        return false;
                    }
                }

                if (field == 0x04) { // cipher counter
                    // Skips one byte, reads a 16-bit little-endian counter and steps past it plus
                    // one more byte; e.g. bytes 0x34 0x12 give 0x1234, which is 4660.
                    pos++;
                    if (pos + 1 >= rawData.length)
                        return false;
                    counter = ((rawData[pos] & 0x00ff) | ((rawData[pos + 1] << 8) & 0xff00));
                    pos += 3;
                }

                // fixed 3 bytes followed by the encryption flag
                if (pos + 3 >= rawData.length)
                    return false;
                // The flag is the byte after the 0xF3 0x02 0x01 marker and the payload starts two
                // bytes after the flag; without the marker offset stays -1 and parse returns
                // false.
                if (rawData[pos] == (byte) 0xf3 && rawData[pos + 1] == 0x02 && rawData[pos + 2] == 0x01) {
                    pos += 3;
                    encryptFlag = rawData[pos];
                    offset = pos + 2;
                }
            }
        } // end of fixed bytes

        // valid mode check
        if (offset == -1)
            return false;

        // check encryption flag state
        int messageLength = rawData.length - offset;
        // The body must at least hold the three leading bytes that are skipped before the WBXML
        // data.
        if (messageLength < 3)
            return false;
        byte[] combinedMessage = new byte[messageLength];
        if (encryptFlag == 1) {
            System.arraycopy(rawData, offset, combinedMessage, 0, messageLength);
            try {
                CipherWrapper cipher = new CipherWrapper(sessionKey);
                // Any exception from the cipher makes parse return false; a null result is
                // rejected by the check below.
                combinedMessage = cipher.decryptWithCounter(counter, combinedMessage);
            } catch (Exception e) {
                return false;
            }

        } else {
            System.arraycopy(rawData, offset, combinedMessage, 0, messageLength);
        }

        if (combinedMessage == null || combinedMessage.length < 3)
            return false;

        // the first byte gives the length of the trailer after the WBXML data
        int trailerLength = combinedMessage[0];
        // Example: with messageLength 20 and a trailer of 5, bytes 3 to 14 (12 bytes) are read as
        // WBXML.
        if (trailerLength > messageLength - 3)
            return false;

        ByteArrayInputStream stream = new ByteArrayInputStream(combinedMessage, 3, messageLength - 3 - trailerLength);

        WbxmlNode current = null;
        WbxmlNode parentNode = null;

        try {
            TokenCodes decoder = TokenTables.buildTokenTables();
            decoder.open(stream, null);
            // The first token is handled by the loop body before the end test, and the loop stops
            // once the next token is 1.
            int event = decoder.nextToken();
            do {
                if (event == 2) {
                    // The first opening event makes the root; each later one is appended as a
                    // child of current, so the tree follows the token nesting.
                    if (rootElement == null) {
                        current = new WbxmlNode();
                        rootElement = current;
                        parentNode = rootElement;
                    } else {
                        parentNode = current;
                        current = new WbxmlNode();
                        if (parentNode.children == null) {
                            parentNode.children = new Vector();
                        }
                        parentNode.children.addElement(current);
                        current.parent = parentNode;
                    }

                    int tokenVal = decoder.getTagCode();
                    // The high bits give the code page and the low 8 bits the tag; e.g. 0x012E
                    // gives codePage 1 and tagId 0x2E.
                    current.codePage = tokenVal >> 8;
                    current.tagId = tokenVal - (current.codePage << 8);

                    int nAttrs = decoder.getAttributeCount();
                    if (nAttrs > 0) {
                        current.attributes = new WbxmlAttribute[nAttrs];
                        System.arraycopy(decoder.attributes, 0, current.attributes, 0, nAttrs);
                    }
                } else if (event == 4) {
                    current.content = decoder.getValue();
                } else if (event == 64) {
                    Vector entries = new Vector();
                    // Stores a two-element Vector: the numeric value boxed as an Integer, then the
                    // text value.
                    entries.addElement(new Integer(decoder.numericValue));
                    entries.addElement(decoder.textValue);
                    current.content = entries;
                } else if (event == 3) {
                    // Closing a node moves current up to its parent and parentNode one more level
                    // up.
                    current = parentNode;
                    if (parentNode != null) {
                        parentNode = current.parent;
                    }
                }
            } while ((event = decoder.nextToken()) != 1);
        } catch (IOException e) {
            // Only IOException is caught here; ReaderThread.run catches anything else and treats
            // it as a connection error.
            return false;
        }

        return true;
    }
}
