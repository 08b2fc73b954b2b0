/*
 * Checks HttpTransfer against a connection whose response code is 100 Continue: the real status
 * line and headers left in the stream must be read past, which gives a content length of 2 and a
 * body starting at 'h'. Closing the transfer must close the data stream it handed out.
 */
package messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Proxy;
import javax.microedition.io.HttpConnection;
import org.junit.Test;

public class HttpTransferTest {

    // A connection whose first status is 100 Continue; the real status and headers follow in the stream.
    @Test
    public void continueIsReadPastThenTheBodyAndTheStreamClosed() throws Exception {
        // One-element array so that the anonymous stream's close() can record the call for the
        // last assertion.
        final boolean[] closed = new boolean[1];
        final ByteArrayInputStream bytes = new ByteArrayInputStream(
                "HTTP/1.1 200 OK\r\nContent-Length: 2\r\n\r\nhi".getBytes());
        final DataInputStream data = new DataInputStream(bytes) {
            public void close() {
                closed[0] = true;
            }
        };
        // The dynamic proxy stands in for the connection: getResponseCode always answers 100, both
        // open methods give the same bytes, and every other method returns null.
        HttpConnection conn = (HttpConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {HttpConnection.class}, (p, m, a) -> {
                    String n = m.getName();
                    return n.equals("getResponseCode") ? (Object) 100
                            : n.equals("openInputStream") ? bytes : n.equals("openDataInputStream") ? data : null;
                });
        HttpTransfer t = new HttpTransfer(conn);
        DataInputStream in = t.openInput();
        // The proxy supplies no header itself, so this length can only come from the header text
        // in the stream.
        assertEquals(2, t.getContentLength());
        assertEquals('h', in.read());
        t.close();
        assertTrue(closed[0]);
    }
}
