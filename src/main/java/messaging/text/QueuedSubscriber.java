package messaging.text;

import java.util.Vector;

import messaging.AppScreen;
import messaging.Component;

/**
 * Chat target holding a queue of outgoing messages.
 */
public final class QueuedSubscriber extends Component {

    public String address;
    // pendingMessages and pendingTimes go in step: the UI thread queues while the sender thread dequeues, so the
    // three methods that change them are synchronized (a dequeue between the two adds threw and ended the sender)
    private Vector pendingMessages;

    /** Timestamps of when messages were enqueued. */
    private Vector pendingTimes;
    private int sendCount = 0;

    private boolean paused = false;

    /** Single-address subscriber. */
    public QueuedSubscriber(AppScreen parent, String address) {
        super(parent);
        this.address = address;
    }

    /** Multi-address subscriber; the addresses are joined with commas. */
    public QueuedSubscriber(AppScreen parent, Vector recipients) {
        super(parent);
        StringBuffer buf = new StringBuffer();
        int count = recipients.size();

        for (int i = 0; i < count; i++) {
            Device entry = (Device) recipients.elementAt(i);
            if (entry != null) {
                buf.append(entry.getAddress());
                if (count > i + 1) {
                    buf.append(",");
                }
            }
        }
        // a null last entry leaves the comma put after the one before it
        if (buf.length() > 0 && buf.charAt(buf.length() - 1) == ',') {
            buf.setLength(buf.length() - 1);
        }
        this.address = buf.toString().trim();
    }

    protected final synchronized void queueMessage(String message) {
        if (pendingMessages == null) {
            pendingMessages = new Vector(1, 3);
            pendingTimes = new Vector(1, 3);
        }
        pendingMessages.addElement(message);
        pendingTimes.addElement(new Long(System.currentTimeMillis()));
    }

    protected final synchronized String dequeue() {
        if (pendingMessages == null || pendingMessages.size() == 0) {
            return null;
        }

        long now = System.currentTimeMillis();
        int idx;

        /* Messages queued for 6 seconds or more are handed over as one batch. */
        for (idx = 0; idx < pendingTimes.size(); idx++) {
            if (now - ((Long) pendingTimes.elementAt(idx)).longValue() < 6000L) {
                break;
            }
        }
        if (idx > 0) {
            Vector batch = new Vector();
            batch.addElement(this);
            while (idx-- > 0) {
                String msg = (String) pendingMessages.elementAt(0);
                pendingMessages.removeElementAt(0);
                pendingTimes.removeElementAt(0);
                batch.addElement(msg);
            }
            screen.callback.handleEvent((byte) 0x3c, batch);
        }

        if (!paused && pendingMessages.size() > 0) {
            Object msg = pendingMessages.firstElement();
            pendingMessages.removeElementAt(0);
            pendingTimes.removeElementAt(0);
            return (String) msg;
        }
        return null;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isPaused() {
        return paused;
    }

    protected final synchronized void markFailed() {
        if (pendingMessages != null) {
            pendingMessages.removeAllElements();
            pendingTimes.removeAllElements();
        }
    }

    public final boolean hasPending() {
        if (pendingMessages == null)
            return false;
        if (pendingMessages.size() > 0)
            return true;
        return false;
    }

    public final void incrementSendCount() {
        sendCount++;
    }

    public final int getSendCount() {
        return sendCount;
    }
}
