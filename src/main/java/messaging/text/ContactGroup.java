package messaging.text;

import java.util.Vector;

/**
 * A group of the contact list and the contacts filed in it.
 */
public final class ContactGroup {

    private int id;
    private String name;
    /** The server's change number of the group. */
    private int changeNumber;
    private byte kind;
    private Vector devices = new Vector(5, 5);

    public ContactGroup(int id) {
        this.id = id;
    }

    public final int getId() {
        return id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final int getChangeNumber() {
        return changeNumber;
    }

    public final void setChangeNumber(int changeNumber) {
        this.changeNumber = changeNumber;
    }

    public final byte getKind() {
        return kind;
    }

    public final void setKind(byte kind) {
        this.kind = kind;
    }

    /** A contact is filed once; null (a saved member id no longer on the list) is left out. */
    public final void addDevice(Device device) {
        if (device != null && !devices.contains(device)) {
            devices.addElement(device);
        }
    }

    public final Vector getDevices() {
        return devices;
    }

    public final int getMemberCount() {
        return devices.size();
    }
}
