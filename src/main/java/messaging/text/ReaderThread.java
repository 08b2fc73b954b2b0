package messaging.text;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import messaging.MsnUtils;

/**
 * Reads MSP packets from the input stream and hands them to the client.
 *
 * <p>MSP packet header (8 bytes):
 * <pre>
 * [0..2] Magic: F1 02 04
 * [3..6] Packet length including the header (little-endian)
 * [7]    00
 * </pre>
 */
public final class ReaderThread extends Thread {
    MsnClient connector;
    private DataInputStream input;
    private byte[] buffer;
    private int bufferLen;
    private int bufferPos;
    private volatile boolean stopped;
    private byte[] header = new byte[8];

    private static boolean checkPending = false;
    private static long lastCheckTime = 0L;

    public ReaderThread(MsnClient connector, DataInputStream input) {
        this.connector = connector;
        this.input = input;
        this.buffer = new byte[1024];
        this.start();
        // Spawn a watchdog thread
        Thread watchdog = new Thread(new ReaderWatchdog(this));
        watchdog.start();
    }

    public final void halt() {
        this.stopped = true;
    }

    /**
     * Accumulate exactly {@code into.length - offset} bytes from the input
     * stream, looping until the buffer is full or the reader is stopped.
     *
     * @param into   target buffer
     * @param offset start writing at this position in {@code into}
     * @return true if the buffer was fully filled; false if stopped
     */
    private boolean readFully(byte[] into, int offset) throws IOException {
        int written = offset;

        while (!this.stopped) {
            int target = into.length - written;
            int copied;
            int available;

            if ((available = this.bufferLen - this.bufferPos) >= target) {
                // Internal buffer already has enough
                System.arraycopy(this.buffer, this.bufferPos, into, written, target);
                this.bufferPos += target;
                if (this.bufferPos == this.bufferLen) {
                    this.bufferLen = 0;
                    this.bufferPos = 0;
                }
                copied = target;
            } else if (available <= 0) {
                this.bufferLen = this.bufferPos = 0;
                copied = 0;
            } else {
                // Copy what is available and keep reading
                System.arraycopy(this.buffer, this.bufferPos, into, written, available);
                this.bufferLen = this.bufferPos = 0;
                copied = available;
            }

            written += copied;
            if (written >= into.length) {
                return true;
            }
            if (this.stopped) {
                return false;
            }

            available = this.input.available();
            if (this.stopped) {
                return false;
            }
            if (available <= 0) {
                // Nothing buffered yet: wait for one byte, or the end of the stream
                available = 1;
            }

            if (this.stopped) {
                return false;
            }

            if (available > this.buffer.length) {
                available = this.buffer.length;
            }
            this.bufferLen = this.input.read(this.buffer, 0, available);
            if (this.bufferLen < 0) {
                this.bufferLen = 0;
                throw new IOException("Connection closed");
            }
        }

        return false;
    }

    /**
     * Main read loop. Each iteration reads one complete MSP packet,
     * parses it, and dispatches it to
     * {@link MsnClient#handleResponse(PacketDecoder)}.
     */
    public final void run() {
        boolean errorOccurred = false;

        while (!this.stopped) {
            try {
                // Read the 8-byte header
                byte[] headerData = this.readFully(this.header, 0) ? this.header : null;

                if (headerData != null) {
                    // Validate magic bytes
                    if ((this.header[0] & 0xFF) != 0xF1
                            || (this.header[1] & 0xFF) != 0x02
                            || (this.header[2] & 0xFF) != 0x04
                            || (this.header[7] & 0xFF) != 0) {
                        throw new IOException("Bad MSP header");
                    }

                    int dataLen = ((this.header[6] & 0xFF) << 24)
                            + ((this.header[5] & 0xFF) << 16)
                            + ((this.header[4] & 0xFF) << 8)
                            + (this.header[3] & 0xFF);

                    if (dataLen <= 0) {
                        headerData = null;
                    } else if (dataLen < this.header.length) {
                        throw new IOException("Bad MSP header");
                    } else {
                        // Read the payload
                        byte[] payload = new byte[dataLen];
                        if (!this.readFully(payload, 8)) {
                            headerData = null;
                        } else {
                            // Prepend the header to the payload for full-packet parsing
                            System.arraycopy(this.header, 0, payload, 0, 8);
                            headerData = payload;
                        }
                    }
                }

                if (headerData != null) {
                    PacketDecoder decoder = new PacketDecoder(headerData);
                    if (decoder.parse()) {
                        this.connector.handleResponse(decoder);
                    }
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ignored) {
                    }
                }
            } catch (Throwable t) {
                if (!this.stopped) {
                    errorOccurred = true;
                    t.printStackTrace();
                }
            }

            if (errorOccurred && !this.stopped) {
                // Connection dropped; notify the client
                this.stopped = true;
                this.connector.handleConnectionError();
            }
        }
    }

    /**
     * Start a delayed connectivity check. If it is not cleared within
     * two minutes, the watchdog reports a connection error.
     */
    public static void setCheckPending() {
        checkPending = true;
        try {
            lastCheckTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the watchdog thread. If the check has timed out, probe
     * the network and report the matching error.
     */
    public final void checkResponse() {
        long now = System.currentTimeMillis();
        if (checkPending && now - lastCheckTime >= 120000L) {
            checkPending = false;
            int networkState = MsnClient.checkGprsConnection();

            if (-1 == networkState) {
                connector.callback.handleEvent((byte) 0x12, new Integer(2001));
            } else {
                MsnUtils.encodeAndLog(Task.getServerKey());
                connector.callback.handleEvent((byte) 0x12, new Integer(2007));
            }
        }
    }

    public static void clearCheckPending() {
        checkPending = false;
    }

    /**
     * Remove pending tasks older than 30 seconds. For expired message
     * tasks, matching subscribers that were retried fewer than 3 times
     * are reopened.
     */
    public final void retryPending() {
        Vector pending = connector.getInboundQueue();
        if (pending != null && pending.size() > 0) {
            long now;
            Task task;

            for (int idx = pending.size() - 1; idx >= 0; idx--) {
                task = (Task) pending.elementAt(idx);
                now = System.currentTimeMillis();
                if (now - task.getCreatedTime() >= 30000L) {
                    if (9 == task.getKind()) {
                        switch (task.getKind()) {
                            case 9: {
                                QueuedSubscriber[] subs = connector.callback.getOpenChats();
                                for (int i = 0; i < subs.length; i++) {
                                    if (subs[i] != null
                                            && subs[i].getSendCount() < 3
                                            && subs[i].address.equals(task.getConversation().address)) {
                                        subs[i].incrementSendCount();
                                        subs[i].setPaused(false);
                                        connector.reopenChat(subs[i]);
                                    }
                                }
                                break;
                            }
                        }
                    }
                    pending.removeElementAt(idx);
                }
            }

            connector.setInboundQueue(pending);
        }
    }

    static boolean isStopped(ReaderThread r) {
        return r.stopped;
    }
}
