/*
 * Encodes one document that uses most WbxmlEncoder content forms, parses it back into a WbxmlNode
 * tree, and compares a text dump of that tree with the expected shape. write() produces the bytes,
 * read() turns reader events into nodes, and dump() renders each node as "(page,tag @attr content
 * children)". A second test feeds every truncated prefix of the same bytes to the reader. A third
 * checks the exact bytes written for a string attribute that follows a valueless one.
 */
package app.wbxml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.wbxml.dom.WbxmlNode;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;
import org.junit.Test;

public class WbxmlReadBackTest {

    // Builds the tree the way PacketDecoder.parse does.
    private static WbxmlNode read(byte[] doc) throws IOException {
        TokenCodes in = TokenTables.buildTokenTables();
        in.open(new ByteArrayInputStream(doc), null);
        WbxmlNode root = null;
        WbxmlNode current = null;
        int event;
        // Event 1 ends the document, 2 opens an element, 3 closes one and 4 carries a plain value;
        // any other event stores its number and text as a two-element Vector, as the
        // Vector:[65001, ...] and Vector:[9, null] entries in the expected dump show.
        while ((event = in.nextToken()) != 1) {
            if (event == 2) {
                WbxmlNode node = new WbxmlNode();
                // The tag code packs the page in the high byte and the tag in the low byte, so
                // code 0x20E gives page 2, tag 14.
                node.codePage = in.getTagCode() >> 8;
                node.tagId = in.getTagCode() & 255;
                if (in.getAttributeCount() > 0) {
                    node.attributes = in.attributes;
                }
                if (current == null) {
                    root = node;
                } else {
                    if (current.children == null) {
                        current.children = new Vector();
                    }
                    current.children.addElement(node);
                    node.parent = current;
                }
                current = node;
            } else if (event == 3) {
                // An end tag moves back to the parent; after the root closes, current is null, and
                // only event 1 may follow.
                current = current.parent;
            } else if (event == 4) {
                current.content = in.getValue();
            } else {
                Vector v = new Vector();
                v.addElement(new Integer(in.numericValue));
                v.addElement(in.textValue);
                current.content = v;
            }
        }
        return root;
    }

    private static String dump(WbxmlNode n) {
        StringBuffer sb = new StringBuffer("(" + n.codePage + "," + n.tagId);
        for (int i = 0; n.attributes != null && i < n.attributes.length; i++) {
            int code = n.attributes[i].getCode();
            sb.append(" @").append(code);
            // Codes 5 and 6 are the numeric id and change number; any other attribute is shown
            // only as its code, plus =True when it reads as true.
            if (code == 5 || code == 6) {
                sb.append('=').append(n.attributes[i].getNumber());
            } else if (n.attributes[i].asBoolean()) {
                sb.append("=True");
            }
        }
        if (n.content instanceof byte[]) {
            byte[] b = (byte[]) n.content;
            sb.append(" bytes");
            for (int i = 0; i < b.length; i++) {
                sb.append(' ').append(b[i]);
            }
        } else if (n.content != null) {
            // Dropping the first 10 characters removes "java.lang." or "java.util.", leaving names
            // such as Integer, String or Vector.
            sb.append(" ").append(n.content.getClass().getName().substring(10)).append(":").append(n.content);
        }
        for (WbxmlNode c = n.firstChild(); c != null; c = c.next()) {
            sb.append(' ').append(dump(c));
        }
        return sb.append(')').toString();
    }

    private static byte[] write() throws IOException {
        WbxmlEncoder enc = TokenTables.newEncoder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        enc.setOutput(out);
        enc.startTag(0, 5);
        enc.startTag(0, 0x2E);
        enc.startTag(0, 9);
        enc.writeDigits("300");
        enc.endTag();
        enc.startTag(0, 0x28);
        enc.addNamedToken(0, 13, null);
        enc.addNamedToken(0, 15, null);
        enc.writeNumber(0, 6, 42);
        enc.endTag();
        enc.endTag();
        enc.startTag(0, 0x27);
        enc.startTag(2, 0x0E);
        enc.addNamedToken(0, 5, "7");
        enc.addNamedToken(1, 7, null);
        enc.startTag(2, 0x14);
        enc.writeOpaque(65001, "hello \u4e2d".getBytes("UTF-8"));
        enc.endTag();
        enc.startTag(1, 0x10);
        enc.addNamedToken(0, 19, null);
        enc.writeString("text", true);
        enc.endTag();
        enc.startTag(1, 5);
        enc.writeBytes(new byte[]{1, -2});
        enc.endTag();
        enc.startTag(1, 6);
        enc.writeIntArray(new int[]{3, 300});
        enc.endTag();
        enc.startTag(1, 7);
        enc.addNamedToken(0, 6, "1");
        enc.writeIntBytes("258");
        enc.endTag();
        enc.startTag(1, 8);
        enc.writeExtension(9);
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.endTag();
        enc.flush();
        return out.toByteArray();
    }

    @Test
    public void encodedDocumentReadsBack() throws IOException {
        byte[] doc = write();
        // The eight zero bytes after the document must leave the tree unchanged, because reading
        // stops at the end event.
        byte[] padded = new byte[doc.length + 8];
        System.arraycopy(doc, 0, padded, 0, doc.length);
        WbxmlNode root = read(padded);
        // The expected dump traces the encodings: writeIntArray {3, 300} gives 3 -126 44, since
        // 300 = 2*128 + 44 is sent as 0x82 0x2C, and writeIntBytes("258") gives 1 2, since 258 =
        // 0x0102.
        assertEquals("(0,5 (0,46 (0,9 Integer:300) (0,40 @13 @15 @6=42)) (0,39 (2,14 @5=7 @7=True"
                + " (2,20 Vector:[65001, hello \u4e2d]) (1,16 @19 String:text) (1,5 bytes 1 -2)"
                + " (1,6 bytes 3 -126 44) (1,7 @6=1 bytes 1 2) (1,8 Vector:[9, null]))))", dump(root));
    }

    @Test
    public void cutOffInputThrowsIOException() throws IOException {
        byte[] doc = write();
        // Each length from 0 up to one short of the full document must make nextToken throw
        // IOException, never return the end event.
        for (int len = 0; len < doc.length; len++) {
            TokenCodes in = TokenTables.buildTokenTables();
            in.open(new ByteArrayInputStream(doc, 0, len), null);
            try {
                while (in.nextToken() != 1) {
                }
                fail("no IOException at length " + len);
            } catch (IOException expected) {
            }
        }
    }

    // The string after a null marker goes to the table ("x" 0) and is referred to by offset 0.
    @Test
    public void stringTokenAfterAValuelessNameIsWrittenOnce() throws IOException {
        WbxmlEncoder enc = TokenTables.newEncoder();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        enc.setOutput(out);
        enc.startTag(0, 5);
        enc.addNamedToken(0, 13, null);
        enc.addNamedToken(0, 6, "x");
        enc.endTag();
        enc.flush();
        // 0x85 is tag 5 with the 0x80 attribute bit and no content bit, so the single trailing 1
        // closes the attribute list and the element together.
        assertArrayEquals(new byte[] {'x', 0, (byte) 0x85, 13, 6, 4, 0, 1}, out.toByteArray());
    }
}
