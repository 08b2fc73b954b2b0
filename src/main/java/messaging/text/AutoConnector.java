/*
 * Runs a polling loop on its own thread, started by the constructor, that wakes every 15 seconds
 * or when notified. Each pass sends a status query when the client is connected in state 2 and 120
 * seconds have passed since the last one. It then reconnects if a reconnect was requested, or,
 * with auto-reconnect on, while auto-connect is set and the client is disconnected in state 0.
 */
package messaging.text;

/**
 * Background thread that sends status queries while online and
 * performs reconnects when requested or when auto-reconnect applies.
 */
public final class AutoConnector extends Thread {

    /**
     * Static, so one setting covers every connector.
     */
    private static boolean autoReconnect = false;

    private volatile boolean autoConnect = false;

    private boolean reconnectRequested = false;

    private MsnClient connection;

    private boolean finished = false;

    private Object lock;

    private int pollInterval = 15000;
    private int statusQueryInterval = 120000;
    /**
     * Zero makes the first connected pass in state 2 send a query at once.
     */
    private volatile long lastStatusQueryTime = 0L;

    protected AutoConnector(MsnClient connection) {
        this.connection = connection;
        lock = new Object();
        start();
    }

    protected final void shutdown() {
        finished = true;
        wakeUp();
    }

    private void wakeUp() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public final void run() {
        while (!finished) {
            long now;

            if (2 == connection.getState()
                    && connection.isConnected()) {
                now = System.currentTimeMillis();
                if (now - lastStatusQueryTime >= statusQueryInterval) {
                    lastStatusQueryTime = now;
                    connection.sendStatusQuery();
                }
            }

            if (autoReconnect) {
                if (reconnectRequested) {
                    connection.reconnect(autoReconnect, autoConnect);
                    reconnectRequested = false;
                } else if (autoConnect && !connection.isConnected()
                        && connection.getState() == 0) {
                    // No flag is cleared here, so this repeats on every pass while the client
                    // stays disconnected in state 0.
                    connection.reconnect(autoReconnect, autoConnect);
                }
            } else if (reconnectRequested) {
                connection.reconnect(autoReconnect, autoConnect);
                reconnectRequested = false;
            }

            synchronized (lock) {
                try {
                    // A notify from wakeUp, sent by shutdown or setReconnectRequested, ends the
                    // wait early.
                    lock.wait(pollInterval);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public final void setAutoConnect(boolean v) {
        autoConnect = v;
    }

    public final boolean isAutoConnect() {
        return autoConnect;
    }

    public static void setAutoReconnect(boolean v) {
        // Skipped only when the setting is already on and stays on.
        if (!autoReconnect || !v) {
            MsnClient.setShowMsgToUser(true);
        }
        autoReconnect = v;
    }

    public static boolean isAutoReconnect() {
        return autoReconnect;
    }

    public final void setReconnectRequested(boolean v) {
        reconnectRequested = v;
        wakeUp();
    }
}
