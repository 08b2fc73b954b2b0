/*
 * Checks three small parts of the messaging.text client with hand-built inputs.
 * Subscriber.setFromNode gets a node tree assembled field by field. QueuedSubscriber's queue is
 * tested across a failed send and a wait of over six seconds. A ReaderThread is fed an empty
 * stream.
 */
package messaging.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.wbxml.dom.WbxmlNode;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import org.junit.Test;

/** The own profile's name, a conversation's outgoing queue and the packet reader. */
public class SubscriberTest {

    @Test
    public void nameWithoutAliasOrAt() {
        Subscriber me = new Subscriber();
        assertNull(me.getName());
        WbxmlNode node = new WbxmlNode();
        WbxmlNode address = new WbxmlNode();
        address.tagId = 5;
        address.content = "amy";
        // The parent link is set by hand because the tree is built without a parser.
        address.parent = node;
        node.children = new Vector();
        node.children.addElement(address);
        me.setFromNode(node);
        assertEquals("amy", me.getName());
    }

    @Test
    public void messageQueuedAfterAFailedSendGoesOutAlone() throws Exception {
        QueuedSubscriber queue = new QueuedSubscriber(null, "bob@example.com");
        queue.queueMessage("lost");
        queue.markFailed();
        Thread.sleep(6100);
        queue.queueMessage("hi");
        assertEquals("hi", queue.dequeue());
    }

    @Test
    public void endOfStreamStopsTheReader() throws Exception {
        ReaderThread reader = new ReaderThread(null, new DataInputStream(new ByteArrayInputStream(new byte[0])));
        // Waits at most two seconds, so a reader that keeps running cannot hang the test.
        reader.join(2000);
        // set on the way to reporting the connection error (to no client here)
        assertTrue(ReaderThread.isStopped(reader));
    }
}
