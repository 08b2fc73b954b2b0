package messaging.text;

/**
 * Holds a Subscriber together with a current and a last revision.
 */
public final class SubscriberHolder {
    private int currentRevision = 0;
    private int lastRevision = 0;
    private Subscriber subscriber = new Subscriber();

    public final void setCurrentRevision(int revision) {
        this.currentRevision = revision;
    }

    public final void setLastRevision(int revision) {
        lastRevision = revision;
        // Also updates the current revision
        currentRevision = revision;
    }

    public final int getLastRevision() {
        return lastRevision;
    }

    public final Subscriber getSubscriber() {
        return subscriber;
    }

    public final int getCurrentRevision() {
        return currentRevision;
    }
}
