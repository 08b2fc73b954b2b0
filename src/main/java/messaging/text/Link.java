package messaging.text;

import java.util.Vector;

/**
 * One call on the server: its id, the contacts taking part and the chat queue it feeds.
 */
public final class Link {

    private int id;
    private QueuedSubscriber endpoint;
    private Vector devices = new Vector(2, 2);

    public Link(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final QueuedSubscriber getEndpoint() {
        return endpoint;
    }

    public final void setEndpoint(QueuedSubscriber endpoint) {
        this.endpoint = endpoint;
    }

    /** A participant is listed once, however often the server names it. */
    public final void addDevice(Device device) {
        if (!devices.contains(device)) {
            devices.addElement(device);
        }
    }

    public final void removeDevice(Device device) {
        devices.removeElement(device);
    }

    public final boolean hasDevice(int id) {
        for (int i = 0; i < devices.size(); i++) {
            Device device = (Device) devices.elementAt(i);
            if (device != null && device.getId() == id) {
                return true;
            }
        }
        return false;
    }

    public final Vector getDevices() {
        return devices;
    }

    public final int size() {
        return devices.size();
    }
}
