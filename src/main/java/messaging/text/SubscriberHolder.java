package messaging.text;

/**
 * Holds a Subscriber together with a current and a last rank value.
 */
public final class SubscriberHolder {
    private int currentRank = 0;
    private int lastRank = 0;
    private Subscriber subscriber = new Subscriber();

    public final void setCurrentRank(int rank) {
        this.currentRank = rank;
    }

    public final void setLastRank(int rank) {
        lastRank = rank;
        // Also updates the current rank
        currentRank = rank;
    }

    public final int getLastRank() {
        return lastRank;
    }

    public final Subscriber getSubscriber() {
        return subscriber;
    }

    public final int getCurrentRank() {
        return currentRank;
    }
}
