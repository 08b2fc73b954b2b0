/*
 * Runs once a second until its reader stops, letting the reader time out a connectivity check and,
 * in client state 2, retry or drop old pending tasks.
 */
package messaging.text;

final class ReaderWatchdog implements Runnable {

    private ReaderThread reader;

    ReaderWatchdog(ReaderThread reader) {
        this.reader = reader;
    }

    public final void run() {
        while (!ReaderThread.isStopped(this.reader)) {
            this.reader.checkResponse();
            if (this.reader.connector.getState() == 2) {
                this.reader.retryPending();
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException ignored) {
            }
        }
    }
}
