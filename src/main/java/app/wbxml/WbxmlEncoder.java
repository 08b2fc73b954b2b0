/*
 * Builds a WBXML byte stream in two memory buffers: a string table and a token body, which flush
 * writes to the output in that order. A start tag is not written at once; it waits in pendingTag
 * with its queued attribute tokens until the next write shows whether content follows. Every write
 * method first calls flushPending, which emits that tag with its content and attribute flags,
 * switches code pages only when a token's page differs from the current one, and stores repeated
 * literal strings once in the table. setOutput must be called before flush, since the output
 * stream starts null.
 */
package app.wbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class WbxmlEncoder {

    /**
     * Maps text to a {page, code} pair; a miss makes addNamedToken and writeString fall back to
     * writing the text itself.
     */
    private Hashtable tagCodes = new Hashtable();

    /**
     * Token stream; goes to the output after the string table.
     */
    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    /**
     * String table; the offsets stored in stringIndex are positions inside this buffer.
     */
    private ByteArrayOutputStream header = new ByteArrayOutputStream();

    private OutputStream out;

    /**
     * Page of the last token written to body, so a page switch (0, page) is written only on
     * change.
     */
    private int codePage;
    private int depth;

    /**
     * Deferred start tag {page, code}; null when none is waiting.
     */
    private int[] pendingTag;
    /**
     * Queued attribute entries: int[] pairs, or a null followed by the String it stands for.
     */
    private Vector tokens = new Vector();
    /**
     * When true, a tag's page change writes only the page byte, with no 0 in front of it.
     */
    private boolean pageEmitted = false;

    /**
     * Text already in the header, keyed to its offset, so each string is stored once.
     */
    private Hashtable stringIndex = new Hashtable();

    /**
     * A non-null value adds a value after the {page, code} name: its mapped pair if known, else the
     * null marker and then the value itself.
     */
    public final void addNamedToken(int page, int code, String value) {
        this.tokens.addElement(new int[]{page, code});
        if (value == null) {
            return;
        }
        int[] pair = (int[]) this.tagCodes.get(value);
        if (pair == null) {
            this.tokens.addElement(null);
            this.tokens.addElement(value);
            return;
        }
        this.tokens.addElement(pair);
    }

    public final void writeIntExtension(int page, int code, int charset, int value) {
        // Saved so the page can be put back once the flush below has moved it.
        int entryPage = this.codePage;
        // Decimal text of value; the written length counts one byte more, so 1234 gives 4 digits
        // and length 5, written as 5 then 0.
        byte[] bytes = String.valueOf(value).getBytes();
        int length = bytes.length + 1;
        // Queues the {1, 17} name with no value; the flush below writes it before the extension
        // bytes.
        addNamedToken(1, 17, null);
        try {
            flushPending(false, false);
            this.body.write(193);
            this.body.write(182);
            this.body.write(3);
            this.body.write(length & 255);
            this.body.write((length >> 8) & 255);
            this.body.write(bytes);
            this.body.write(93);
        } catch (IOException e) {
        }
        this.pageEmitted = true;
        this.codePage = entryPage;
    }

    public final void writeNumber(int page, int code, int value) {
        // The queued {0, 6} name is written with the pending tag as an empty element, since
        // flushPending gets empty true.
        addNamedToken(0, 6, null);
        flushPending(true, false);
        String text = String.valueOf(value);
        try {
            int number = Integer.parseInt(text);
            this.body.write(128);
            writeMultiByte(this.body, number);
        } catch (NumberFormatException e) {
            writeString(text, false);
        }
    }

    public final void flush() throws IOException {
        this.out.write(this.header.toByteArray());
        this.out.write(this.body.toByteArray());
        this.out.flush();
    }

    // Writes the pending tag (if any) followed by the queued attribute tokens.
    private void flushPending(boolean empty, boolean closeAttributes) {
        Integer offset;
        try {
            if (this.pendingTag == null && this.tokens.size() == 0) {
                return;
            }
            int size = this.tokens.size();
            // The tag byte needs empty and the queue size: 64 marks that content follows, 128 that
            // attributes follow.
            if (this.pendingTag != null) {
                if (this.pendingTag[0] != this.codePage) {
                    this.codePage = this.pendingTag[0];
                    if (!this.pageEmitted) {
                        this.body.write(0);
                    }
                    this.body.write(this.codePage);
                }
                if (size == 0) {
                    this.body.write(empty ? this.pendingTag[1] : this.pendingTag[1] | 64);
                } else {
                    this.body.write(empty ? this.pendingTag[1] | 128 : this.pendingTag[1] | 192);
                }
            }
            // The loop index also moves inside the body, so one pass can consume up to four
            // entries.
            for (int i = 0; i < size; i++) {
                int[] name = (int[]) this.tokens.elementAt(i);
                if (name == null) {
                    this.body.write(4);
                    String text = (String) this.tokens.elementAt(++i);
                    Integer known = (Integer) this.stringIndex.get(text);
                    if (known == null) {
                        offset = new Integer(this.header.size());
                        this.stringIndex.put(text, offset);
                        writeTerminated(this.header, text);
                        this.header.flush();
                    } else {
                        offset = known;
                    }
                    writeMultiByte(this.body, offset.intValue());
                } else {
                    if (name[0] != this.codePage) {
                        this.codePage = name[0];
                        this.body.write(0);
                        this.body.write(this.codePage);
                    }
                    this.body.write(name[1]);
                }
                if (i + 1 == size) {
                    break;
                }
                int[] value = (int[]) this.tokens.elementAt(++i);
                if (value == null) {
                    this.body.write(3);
                    writeTerminated(this.body, (String) this.tokens.elementAt(++i));
                } else {
                    if (value[0] != this.codePage) {
                        this.codePage = value[0];
                        this.body.write(0);
                        this.body.write(this.codePage);
                    }
                    this.body.write(value[1]);
                }
            }
            // closeAttributes closes a written attribute list with 1.
            if (size > 0 && closeAttributes) {
                this.body.write(1);
            }
            // Clearing both lets the next call return at once unless a new tag or token is queued.
            this.pendingTag = null;
            this.tokens.removeAllElements();
        } catch (Throwable th) {
            // IOException from the streams leaves here unchecked, so callers need not declare it.
            throw sneakyThrow(th);
        }
    }

    public final void setOutput(OutputStream outputStream) {
        this.out = outputStream;
        // Fresh buffers drop earlier output, but stringIndex is kept.
        this.body = new ByteArrayOutputStream();
        this.header = new ByteArrayOutputStream();
    }

    public final void startTag(int page, int code) {
        // The previous tag gets the content flag because this child follows it, and its attribute
        // list is closed with 1.
        flushPending(false, true);
        this.pendingTag = new int[]{page, code};
        this.depth++;
    }

    /**
     * Only the low 16 bits of charset and of the length are written, low byte first. Null or empty
     * data writes nothing, not even a pending tag.
     */
    public final void writeOpaque(int charset, byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return;
        }
        int length = data.length;
        flushPending(false, false);
        this.body.write(193);
        this.body.write(charset & 255);
        this.body.write((charset >> 8) & 255);
        this.body.write(length & 255);
        this.body.write((length >> 8) & 255);
        this.body.write(data);
    }

    public final void writeString(String text, boolean flushFirst) {
        if (flushFirst) {
            flushPending(false, false);
        }
        int[] pair = (int[]) this.tagCodes.get(text);
        if (pair == null) {
            this.body.write(3);
            writeTerminated(this.body, text);
            return;
        }
        this.body.write(128);
        // The byte written is the pair's code minus 133.
        this.body.write(pair[1] - 133);
    }

    public final void writeIntBytes(String text) throws IOException {
        // Bytes fill from the end, most significant first, with no leading zeros: 258 gives start
        // 2, then 195, length 2 and bytes 1, 2; 0 still gives one byte.
        int start = 4;
        flushPending(false, false);
        try {
            int value = Integer.parseInt(text);
            byte[] bytes = new byte[4];
            do {
                bytes[start - 1] = (byte) value;
                value >>>= 8;
                start--;
            } while (value != 0);
            this.body.write(195);
            writeMultiByte(this.body, 4 - start);
            writeRange(this.body, bytes, start, 4);
        } catch (NumberFormatException e) {
            writeString(text, false);
        }
    }

    public final void writeDigits(String text) {
        flushPending(false, false);
        try {
            int value = Integer.parseInt(text);
            this.body.write(128);
            writeMultiByte(this.body, value);
        } catch (NumberFormatException e) {
            writeString(text, false);
        }
    }

    public final void writeBytes(byte[] bytes) throws IOException {
        flushPending(false, false);
        this.body.write(195);
        writeMultiByte(this.body, bytes.length);
        writeRange(this.body, bytes, 0, bytes.length);
    }

    public final void writeIntArray(int[] values) throws IOException {
        if (values == null) {
            return;
        }
        flushPending(false, false);
        // The 4 bytes per value only size the buffer; each value is written as a multi-byte
        // integer.
        ByteArrayOutputStream scratch = new ByteArrayOutputStream(values.length << 2);
        for (int value : values) {
            writeMultiByte(scratch, value);
        }
        byte[] bytes = scratch.toByteArray();
        this.body.write(195);
        writeMultiByte(this.body, bytes.length);
        this.body.write(bytes);
    }

    public final void writeExtension(int value) {
        flushPending(false, false);
        this.body.write(192);
        // Only the low 8 bits of value are written.
        this.body.write(value);
    }

    public final void endTag() {
        // A tag still pending had no content, so it is written without the content flag and no
        // closing 1 follows.
        if (this.pendingTag != null) {
            flushPending(true, true);
        } else {
            this.body.write(1);
        }
        // depth only counts nesting here.
        this.depth--;
    }

    private static void writeRange(OutputStream out, byte[] bytes, int from, int to) throws IOException {
        for (int i = from; i < to; i++) {
            out.write(bytes[i]);
        }
    }

    // Multi-byte integer: 7 bits per byte, most significant first, high bit set on all but the last.
    private static void writeMultiByte(OutputStream out, int value) {
        try {
            byte[] groups = new byte[5];
            int count = 0;
            do {
                groups[count++] = (byte) (value & 127);
            } while ((value >>>= 7) != 0);
            while (count > 1) {
                count--;
                out.write(groups[count] | 128);
            }
            out.write(groups[0]);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static void writeTerminated(OutputStream out, String text) {
        try {
            for (int i = 0; i < text.length(); i++) {
                // Only the low 8 bits of each char are written, then a 0 ends the string.
                out.write((byte) text.charAt(i));
            }
            out.write(0);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
