/*
 * Wraps an HttpConnection so a caller can set the method and headers, write a body, then read the
 * status, headers and body. readResponse runs lazily, from openInput, getHeader or
 * getContentLength. For an ordinary status, the connection's own headers and length are used. On
 * status 100, the real status line and headers are parsed from the raw input stream into a table
 * that later lookups use, and the same stream then carries the body.
 */
package messaging;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class HttpTransfer {

    private HttpConnection conn;
    private InputStream input;
    private int responseCode;
    private Hashtable headers;
    private StringBuffer buf;
    /**
     * Counts responses that began with status 100, across all instances.
     */
    private static int requestCount;

    public HttpTransfer(HttpConnection conn) {
        this.conn = conn;
        responseCode = -1;
        buf = new StringBuffer();
    }

    /**
     * Like setHeader and openOutput, this belongs before the response is read, while the
     * connection is still in setup.
     */
    public final void setMethod(String method) throws IOException {
        conn.setRequestMethod(method);
    }

    public final void setHeader(String name, String value) throws IOException {
        conn.setRequestProperty(name, value);
    }

    public final DataOutputStream openOutput() throws IOException {
        return conn.openDataOutputStream();
    }

    public final DataInputStream openInput() throws IOException {
        // The stream is opened once and reused; after a 100 response it is the stream readResponse
        // already read the headers from.
        if (responseCode == -1) readResponse();
        if (input == null) {
            input = conn.openDataInputStream();
        }
        return (DataInputStream) input;
    }

    public final int readResponse() {
        try {
            responseCode = conn.getResponseCode();
            if (responseCode != 100) return responseCode;
            requestCount++;

            // On "100 Continue" the real status line and headers are read from the raw stream
            input = conn.openDataInputStream();

            String line;
            if ((line = readLine()) == null) throw new IOException("Response Null");

            int idx;
            // A status line "HTTP/1.1 200 OK" splits at its first space into "200 OK", then at the
            // next space into "200".
            if ((idx = line.indexOf(" ")) < 0) throw new IOException(new StringBuffer().append("HTTPA ").append(line).toString());

            String code = line.substring(idx + 1);
            int idx2;
            if ((idx2 = code.indexOf(" ")) > 0) code = code.substring(0, idx2);

            responseCode = Integer.parseInt(code);

            headers = new Hashtable();
            // Headers end at the first blank line or at end of stream.
            while ((line = readLine()) != null && line.trim().length() > 0) {
                if ((idx = line.indexOf(":")) >= 0) {
                    String hdrName = line.substring(0, idx);
                    // The value starts two characters after the colon, which skips one space.
                    String hdrValue = line.substring(idx + 2);
                    headers.put(hdrName, hdrValue);
                }
            }

            return responseCode;
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unchanged.
            throw rethrow(thrown);
        }
    }

    /**
     * Reads one line, dropping CR and stopping at LF; end of stream and a blank line both give an
     * empty string.
     */
    private String readLine() throws IOException {
        buf.setLength(0);
        int c;
        while ((c = input.read()) != -1) {
            char ch = (char) c;
            if (ch == '\r') continue;
            if (ch == '\n') break;
            buf.append(ch);
        }
        if (buf.length() > 0) {
            String line = buf.toString();
            buf.setLength(0);
            return line;
        }
        return "";
    }

    public final long getContentLength() {
        try {
            if (responseCode == -1) readResponse();
            if (headers == null) {
                return conn.getLength();
            }
            String value;
            // An absent header gives -1.
            return (value = getHeader("Content-Length")) != null ? Integer.parseInt(value) : -1;
        } catch (IOException e) {
            return -1L;
        }
    }

    public final String getHeader(String name) throws IOException {
        if (responseCode == -1) readResponse();
        if (headers == null) {
            return conn.getHeaderField(name);
        } else {
            return (String) headers.get(name);
        }
    }

    public final void close() throws IOException {
        if (input != null) input.close();
        conn.close();
    }

    /**
     * The generic cast lets a checked throwable leave without a throws clause; the cast is
     * unchecked at runtime, so the original exception is thrown as it is.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
