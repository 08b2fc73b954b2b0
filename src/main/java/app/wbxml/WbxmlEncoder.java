package app.wbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Buffers a document in two parts: header collects null-terminated strings that body refers to by
 * byte offset, and body holds everything else. A started tag is held back until the next call,
 * because its flag bits depend on whether attributes or content follow.
 */
public final class WbxmlEncoder {

    /**
     * Maps a string to its {page, code} pair; a string with no entry is written inline instead.
     */
    private Hashtable tagCodes = new Hashtable();

    private ByteArrayOutputStream body = new ByteArrayOutputStream();
    private ByteArrayOutputStream header = new ByteArrayOutputStream();

    private OutputStream out;

    /**
     * Page of the last code written; a token on another page is preceded by 0 and the new page
     * number.
     */
    private int codePage;
    private int depth;

    /**
     * {page, code} of a started tag not yet written, or null.
     */
    private int[] pendingTag;
    /**
     * Queued attribute tokens in name/value order, each either a {page, code} pair or a null
     * marker followed by the raw string.
     */
    private Vector tokens = new Vector();
    private boolean pageEmitted = false;

    /**
     * Header offset of each string already in the string table, so a repeated string is stored
     * once.
     */
    private Hashtable stringIndex = new Hashtable();

    /**
     * A non-null str adds a value after the {i, i2} name: its mapped pair if known, else the null
     * marker and then str itself.
     */
    public final void addNamedToken(int i, int i2, String str) {
        this.tokens.addElement(new int[]{i, i2});
        if (str == null) {
            return;
        }
        int[] iArr = (int[]) this.tagCodes.get(str);
        if (iArr == null) {
            this.tokens.addElement(null);
            this.tokens.addElement(str);
            return;
        }
        this.tokens.addElement(iArr);
    }

    public final void writeIntExtension(int i, int i2, int i3, int i4) {
        int i5 = this.codePage;
        // Decimal text of i4; the written length counts one byte more, so 1234 gives 4 digits and
        // length 5, written as 5 then 0.
        byte[] bytes = String.valueOf(i4).getBytes();
        int length = bytes.length + 1;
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
        // Once set, a page switch for a pending tag writes only the page number, without the
        // leading 0.
        this.pageEmitted = true;
        // Restores the page current on entry, even if the flush switched pages.
        this.codePage = i5;
    }

    public final void writeNumber(int i, int i2, int i3) {
        addNamedToken(0, 6, null);
        flushPending(true, false);
        String valueOf = String.valueOf(i3);
        try {
            int parseInt = Integer.parseInt(valueOf);
            this.body.write(128);
            writeMultiByte(this.body, parseInt);
        } catch (NumberFormatException e) {
            writeString(valueOf, false);
        }
    }

    /**
     * The header goes out first because offsets in body count from its start.
     */
    public final void flush() throws IOException {
        this.out.write(this.header.toByteArray());
        this.out.write(this.body.toByteArray());
        this.out.flush();
    }

    // Writes the pending tag (if any) followed by the queued attribute tokens.
    private void flushPending(boolean z, boolean z2) {
        Integer num;
        try {
            if (this.pendingTag == null && this.tokens.size() == 0) {
                return;
            }
            int size = this.tokens.size();
            // The tag byte needs z and the queue size: 64 marks that content follows, 128 that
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
                    this.body.write(z ? this.pendingTag[1] : this.pendingTag[1] | 64);
                } else {
                    this.body.write(z ? this.pendingTag[1] | 128 : this.pendingTag[1] | 192);
                }
            }
            for (int i = 0; i < size; i++) {
                int[] iArr2 = (int[]) this.tokens.elementAt(i);
                if (iArr2 == null) {
                    this.body.write(4);
                    String str = (String) this.tokens.elementAt(++i);
                    Integer num2 = (Integer) this.stringIndex.get(str);
                    // A new string's index is the header size before it is appended, so after "ab"
                    // and its 0 the next string gets 3.
                    if (num2 == null) {
                        int size2 = this.header.size();
                        num = new Integer(size2);
                        this.stringIndex.put(str, num);
                        writeTerminated(this.header, str);
                        this.header.flush();
                    } else {
                        num = num2;
                    }
                    writeMultiByte(this.body, num.intValue());
                } else {
                    if (iArr2[0] != this.codePage) {
                        this.codePage = iArr2[0];
                        this.body.write(0);
                        this.body.write(this.codePage);
                    }
                    this.body.write(iArr2[1]);
                }
                // Tokens are consumed as name/value pairs; a name with no value ends the list
                // here.
                if (i + 1 == size) {
                    break;
                }
                int i2 = i + 1;
                i = i2;
                int[] iArr3 = (int[]) this.tokens.elementAt(i2);
                // A null marker means the next element is a string written inline as 3, its bytes,
                // then 0.
                if (iArr3 == null) {
                    this.body.write(3);
                    i = i2 + 1;
                    writeTerminated(this.body, (String) this.tokens.elementAt(i));
                } else {
                    if (iArr3[0] != this.codePage) {
                        this.codePage = iArr3[0];
                        this.body.write(0);
                        this.body.write(this.codePage);
                    }
                    this.body.write(iArr3[1]);
                }
            }
            // z2 closes a written attribute list with 1.
            if (size > 0 && z2) {
                this.body.write(1);
            }
            // Cleared only after every byte is written, so an exception leaves the tag and tokens
            // queued.
            this.pendingTag = null;
            this.tokens.removeAllElements();
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Nothing reaches outputStream until flush.
     */
    public final void setOutput(OutputStream outputStream) {
        this.out = outputStream;
        this.body = new ByteArrayOutputStream();
        this.header = new ByteArrayOutputStream();
    }

    /**
     * Writes any earlier pending tag with the content bit set and its attributes closed, then
     * holds this one back.
     */
    public final void startTag(int i, int i2) {
        flushPending(false, true);
        this.pendingTag = new int[]{i, i2};
        this.depth++;
    }

    /**
     * Only the low 16 bits of i and of the length are written, low byte first. Null or empty data
     * writes nothing, not even a pending tag.
     */
    public final void writeOpaque(int i, byte[] bArr) throws IOException {
        if (bArr == null || bArr.length == 0) {
            return;
        }
        int length = bArr.length;
        flushPending(false, false);
        this.body.write(193);
        this.body.write(i & 255);
        this.body.write((i >> 8) & 255);
        this.body.write(length & 255);
        this.body.write((length >> 8) & 255);
        this.body.write(bArr);
    }

    public final void writeString(String str, boolean z) {
        if (z) {
            flushPending(false, false);
        }
        int[] iArr = (int[]) this.tagCodes.get(str);
        if (iArr == null) {
            this.body.write(3);
            writeTerminated(this.body, str);
            return;
        }
        this.body.write(128);
        // A mapped string is written as 128 followed by its code less 133.
        this.body.write(iArr[1] - 133);
    }

    /**
     * Writes the int as the fewest big-endian bytes: 258 gives 1, 2; 0 gives a single 0; a
     * negative value takes all 4. Text that is not an int falls back to an inline string.
     */
    public final void writeIntBytes(String str) throws IOException {
        int i = 4;
        flushPending(false, false);
        try {
            int parseInt = Integer.parseInt(str);
            byte[] bArr = new byte[4];
            do {
                bArr[i - 1] = (byte) parseInt;
                parseInt >>>= 8;
                i--;
            } while (parseInt != 0);
            this.body.write(195);
            writeMultiByte(this.body, 4 - i);
            writeRange(this.body, bArr, i, 4);
        } catch (NumberFormatException e) {
            writeString(str, false);
        }
    }

    /**
     * Text that parses as an int becomes 128 plus a multi-byte integer; anything else becomes an
     * inline string.
     */
    public final void writeDigits(String str) {
        flushPending(false, false);
        try {
            int parseInt = Integer.parseInt(str);
            this.body.write(128);
            writeMultiByte(this.body, parseInt);
        } catch (NumberFormatException e) {
            writeString(str, false);
        }
    }

    public final void writeBytes(byte[] bArr) throws IOException {
        flushPending(false, false);
        this.body.write(195);
        writeMultiByte(this.body, bArr.length);
        writeRange(this.body, bArr, 0, bArr.length);
    }

    /**
     * Values go to a scratch buffer first because their total byte count is written before them. A
     * null array writes nothing, not even a pending tag.
     */
    public final void writeIntArray(int[] iArr) throws IOException {
        if (iArr == null) {
            return;
        }
        flushPending(false, false);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(iArr.length << 2);
        for (int value : iArr) {
            writeMultiByte(byteArrayOutputStream, value);
        }
        byte[] bytes = byteArrayOutputStream.toByteArray();
        this.body.write(195);
        writeMultiByte(this.body, bytes.length);
        this.body.write(bytes);
    }

    public final void writeExtension(int i) {
        flushPending(false, false);
        this.body.write(192);
        this.body.write(i);
    }

    public final void endTag() {
        // A tag still pending has no content, so it is written without the content bit and needs
        // no closing 1.
        if (this.pendingTag != null) {
            flushPending(true, true);
        } else {
            this.body.write(1);
        }
        this.depth--;
    }

    private static void writeRange(OutputStream outputStream, byte[] bArr, int i, int i2) throws IOException {
        for (int i3 = i; i3 < i2; i3++) {
            outputStream.write(bArr[i3]);
        }
    }

    // Multi-byte integer: 7 bits per byte, most significant first, high bit set on all but the last.
    private static void writeMultiByte(OutputStream outputStream, int i) {
        try {
            // Five 7-bit groups cover 32 bits, and >>> makes every negative take all five: 300
            // gives 0x82 0x2C, -1 gives 0x8F 0xFF 0xFF 0xFF 0x7F.
            byte[] bArr = new byte[5];
            int i2 = 0;
            do {
                bArr[i2++] = (byte) (i & 127);
            } while ((i >>>= 7) != 0);
            while (i2 > 1) {
                i2--;
                outputStream.write(bArr[i2] | 128);
            }
            outputStream.write(bArr[0]);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    /**
     * Keeps only the low 8 bits of each char, so characters above U+00FF change; a 0 ends the
     * string.
     */
    private static void writeTerminated(OutputStream outputStream, String str) {
        try {
            for (int i = 0; i < str.length(); i++) {
                outputStream.write((byte) str.charAt(i));
            }
            outputStream.write(0);
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return so callers can write throw sneakyThrow(th) and the path ends; the
        // unchecked cast lets the original throwable propagate unchanged.
        throw (T) thrown;
    }
}
