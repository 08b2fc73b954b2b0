package messaging.text;

import java.util.Vector;

import messaging.Component;

/**
 * Registry of active links.
 *
 * <p>Keeps a vector of {@link Link} objects and provides lookup,
 * add, remove, and task-polling operations.
 */
public final class LinkRegistry {

    private Vector links;

    public LinkRegistry() {
        links = new Vector(5, 5);
    }

    protected final Vector getLinks() {
        return links;
    }

    /**
     * Find a link by its id.
     */
    protected final Link findLinkById(int id) {
        Link link = null;

        for (int idx = 0; idx < links.size(); idx++) {
            link = (Link) links.elementAt(idx);
            if (link.getId() == id) {
                return link;
            }
        }
        return null;
    }

    /**
     * Find a link by its associated component.
     */
    protected final Link findLink(Component peer) {
        Link link = null;

        if (peer == null) {
            return null;
        }

        for (int idx = 0; idx < links.size(); idx++) {
            link = (Link) links.elementAt(idx);
            if (link.getEndpoint() == peer) {
                return link;
            }
        }
        return null;
    }

    /**
     * Register a link. Duplicates are silently ignored.
     */
    protected final void addLink(Link link) {
        int idx = links.indexOf(link);
        if (idx == -1) {
            links.addElement(link);
        }
    }

    /**
     * Remove a previously registered link.
     */
    protected final void removeLink(Link link) {
        links.removeElement(link);
    }

    /**
     * Scan all registered links for a queued message and return a task
     * for the first one found, or null if none.
     */
    protected final Task pollNextTask() {
        for (int i = 0; i < links.size(); i++) {
            Link link = (Link) links.elementAt(i);
            QueuedSubscriber queue = link.getEndpoint();

            if (queue != null && !queue.isPaused()) {
                // Message queue dequeue (no-op if empty)
                String msg = queue.dequeue();
                if (msg != null) {
                    return Task.create(link, MsnClient.charsetCode, msg);
                }
            } else if (queue != null) {
                // Paused queues only hand over their expired messages
                queue.dequeue();
            }
        }
        return null;
    }
}
