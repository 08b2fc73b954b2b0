package app.wbxml.dom;

import java.util.Vector;

/**
 * One element of a decoded document. content is what the element holds as a value: a String, an
 * Integer, a byte[], or a Vector of the charset (Integer) and the decoded text.
 */
public final class WbxmlNode {
    public int tagId;
    public int codePage;
    public WbxmlNode parent;
    public Vector children;
    public WbxmlAttribute[] attributes;
    public Object content;

    public final WbxmlNode firstChild() {
        if (children == null || children.size() == 0) {
            return null;
        }
        return (WbxmlNode) children.elementAt(0);
    }

    /**
     * The next sibling, or null.
     */
    public final WbxmlNode next() {
        if (parent == null) {
            return null;
        }
        int i = parent.children.indexOf(this) + 1;
        if (i >= parent.children.size()) {
            return null;
        }
        return (WbxmlNode) parent.children.elementAt(i);
    }

    /**
     * The first direct child with this page and tag, or null.
     */
    public static WbxmlNode findChild(WbxmlNode node, int page, int tag) {
        if (node.children == null) {
            return null;
        }
        for (int i = 0; i < node.children.size(); i++) {
            WbxmlNode child = (WbxmlNode) node.children.elementAt(i);
            if (child.codePage == page && child.tagId == tag) {
                return child;
            }
        }
        return null;
    }

    /**
     * By name, the part of the token before =, e.g. "c:status".
     */
    public final WbxmlAttribute getAttribute(String name) {
        for (int i = 0; attributes != null && i < attributes.length; i++) {
            if (name.equals(attributes[i].name)) {
                return attributes[i];
            }
        }
        return null;
    }

    /**
     * By token code, on whichever page.
     */
    public final WbxmlAttribute getAttribute(int code) {
        for (int i = 0; attributes != null && i < attributes.length; i++) {
            if (attributes[i].getCode() == code) {
                return attributes[i];
            }
        }
        return null;
    }

    public final byte[] getBytes() {
        if (content instanceof byte[]) {
            return (byte[]) content;
        }
        return null;
    }

    /**
     * A number token, opaque bytes read big-endian, or text digits.
     */
    public final int getInt() {
        if (content instanceof Integer) {
            return ((Integer) content).intValue();
        }
        if (content instanceof byte[]) {
            byte[] bytes = (byte[]) content;
            int result = 0;
            for (int i = 0; i < bytes.length; i++) {
                result = result << 8 | bytes[i] & 255;
            }
            return result;
        }
        return Integer.parseInt(getText());
    }

    /**
     * Opaque bytes read as a run of multi-byte ints, or null.
     */
    public final int[] getIntArray() {
        byte[] bytes = getBytes();
        if (bytes == null) {
            return null;
        }
        int count = 0;
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 128) == 0) {
                count++;
            }
        }
        int[] result = new int[count];
        int value = 0;
        count = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = value << 7 | bytes[i] & 127;
            if ((bytes[i] & 128) == 0) {
                result[count++] = value;
                value = 0;
            }
        }
        return result;
    }

    /**
     * A String, or the text of a charset-tagged string; otherwise null.
     */
    public final String getText() {
        if (content instanceof Vector) {
            return (String) ((Vector) content).elementAt(1);
        }
        if (content instanceof String) {
            return (String) content;
        }
        return null;
    }
}
