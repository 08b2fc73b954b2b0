package app.wbxml;

import app.wbxml.dom.WbxmlAttribute;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import messaging.MsnUtils;

/**
 * Pull parser for what WbxmlEncoder writes: no preamble, one code page for tags and attributes
 * (switched by 0 and the page), tag codes with 64 for content and 128 for attributes, 1 ending an
 * element or an attribute list. Events: 1 end of document, 2 start tag, 3 end tag (also after an
 * element without content), 4 text, 64 extension.
 */
public final class TokenCodes {

    /**
     * Attributes of the last start tag; getAttributeCount() of them are valid.
     */
    public WbxmlAttribute[] attributes;
    /**
     * Event 64: the charset of a 193 string and its decoded text, or the byte after 192 and null.
     */
    public int numericValue;
    public String textValue;

    /**
     * Attribute start tokens per page, code = index + 5.
     */
    private Hashtable pages = new Hashtable();

    private InputStream in;
    private int page;
    private int depth;
    private int tagCode;
    private int attributeCount;
    private Object value;
    private boolean pendingEnd;
    private boolean ended;
    /**
     * A byte read ahead and given back, or -1.
     */
    private int peeked = -1;

    public final void addPage(int page, String[] tokens) {
        this.pages.put(new Integer(page), tokens);
    }

    /**
     * The encoding is unused: the strings carry their own.
     */
    public final void open(InputStream inputStream, String encoding) {
        this.in = inputStream;
        this.page = 0;
        this.depth = 0;
        this.pendingEnd = false;
        this.ended = false;
        this.peeked = -1;
    }

    /**
     * Once the root element has ended, returns 1 without reading on, so zero padding after the
     * document is never read. Input that ends earlier throws IOException.
     */
    public final int nextToken() throws IOException {
        if (this.pendingEnd) {
            this.pendingEnd = false;
            this.ended = this.depth == 0;
            return 3;
        }
        if (this.ended) {
            return 1;
        }
        while (true) {
            int id = read();
            if (id == 0) {
                this.page = read();
            } else if (id == 1) {
                this.ended = --this.depth == 0;
                return 3;
            } else if (isValue(id)) {
                this.value = readValue(id);
                return id == 192 || id == 193 ? 64 : 4;
            } else {
                this.tagCode = this.page << 8 | id & 63;
                this.attributeCount = 0;
                if ((id & 128) != 0) {
                    readAttributes();
                }
                if ((id & 64) != 0) {
                    this.depth++;
                } else {
                    this.pendingEnd = true;
                }
                return 2;
            }
        }
    }

    /**
     * page << 8 | tag of the last start tag.
     */
    public final int getTagCode() {
        return this.tagCode;
    }

    public final int getAttributeCount() {
        return this.attributeCount;
    }

    /**
     * Event 4: a String (3), an Integer (128) or a byte[] (195).
     */
    public final Object getValue() {
        return this.value;
    }

    // An attribute start is a table entry "name" or "name=fixed"; a bare name, or one whose fixed
    // part ends in =, takes the value token that follows (appended to the fixed part). The list
    // ends at 1, or at a value where no attribute takes one: the encoder's content writers leave
    // the list open and write the content right after it.
    private void readAttributes() throws IOException {
        Vector list = new Vector();
        int id;
        while ((id = read()) != 1) {
            if (id == 0) {
                this.page = read();
            } else if (isValue(id)) {
                this.peeked = id;
                break;
            } else {
                String[] table = (String[]) this.pages.get(new Integer(this.page));
                String token = table != null && id >= 5 && id - 5 < table.length ? table[id - 5] : null;
                if (token == null) {
                    throw new IOException("Unknown attribute " + this.page + ":" + id);
                }
                int eq = token.indexOf('=');
                Object attrValue = eq < 0 ? null : token.substring(eq + 1);
                if (eq < 0 || token.endsWith("=")) {
                    int next = read();
                    if (isValue(next)) {
                        Object rest = readValue(next);
                        attrValue = eq < 0 || eq == token.length() - 1 ? rest : attrValue + String.valueOf(rest);
                    } else {
                        this.peeked = next;
                    }
                }
                list.addElement(new WbxmlAttribute(id, eq < 0 ? token : token.substring(0, eq), attrValue));
            }
        }
        this.attributes = new WbxmlAttribute[list.size()];
        list.copyInto(this.attributes);
        this.attributeCount = this.attributes.length;
    }

    private static boolean isValue(int id) {
        return id == 3 || id == 128 || id == 192 || id == 193 || id == 195;
    }

    // 3 latin-1 text ending in 0; 128 multi-byte int; 195 multi-byte length and bytes; 192 one byte;
    // 193 charset and length (16 bits each, low byte first) and the bytes, decoded to textValue.
    private Object readValue(int id) throws IOException {
        switch (id) {
            case 3: {
                StringBuffer buf = new StringBuffer();
                int c;
                while ((c = read()) != 0) {
                    buf.append((char) c);
                }
                return buf.toString();
            }
            case 128:
                return new Integer(readInt());
            case 195:
                return readBytes(readInt());
            case 192:
                this.numericValue = read();
                this.textValue = null;
                return null;
            default: {
                this.numericValue = read() | read() << 8;
                byte[] bytes = readBytes(read() | read() << 8);
                this.textValue = MsnUtils.decodeBytes(bytes, bytes.length, this.numericValue);
                return this.textValue;
            }
        }
    }

    // 7 bits per byte, most significant first, high bit set on all but the last.
    private int readInt() throws IOException {
        int result = 0;
        int b;
        do {
            b = read();
            result = result << 7 | b & 127;
        } while ((b & 128) != 0);
        return result;
    }

    private byte[] readBytes(int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) read();
        }
        return bytes;
    }

    private int read() throws IOException {
        int b = this.peeked;
        if (b != -1) {
            this.peeked = -1;
            return b;
        }
        if ((b = this.in.read()) == -1) {
            throw new IOException("Unexpected end of WBXML");
        }
        return b;
    }
}
