package messaging.text;

import java.util.Vector;

import app.wbxml.dom.WbxmlAttribute;
import app.wbxml.dom.WbxmlNode;

/**
 * A set of contacts: the contact list with its groups and revision, or (a second instance) the
 * people met in conversations who are not on the list.
 *
 * <p>Reply nodes it reads (tags by number; attributes by token code, any page):
 * <pre>
 * contact (1,7) or participant (2,19): attr 5 = id, attr 6 = change number,
 *     mc:presenceupdates / mc:mobileenabled / mc:propertyupdates = True|False;
 *     children 5 = address, 6 = display name, 8 = blocked (empty), 9 = group ids (int array)
 * group (1,10): attr 5 = id, attr 6 = change number; children 6 = name, 11 = kind (int)
 * </pre>
 * A list entry may name a group that comes later in the reply: it waits in the pending list
 * until the group is read.
 */
public final class DeviceCatalog {

    private Vector devices = new Vector(10, 10);
    private Vector groups = new Vector(5, 5);
    private Vector pending = new Vector(2, 2);
    private int revision;
    private int savedRevision;

    public final Device findDevice(String address) {
        if (address == null) {
            return null;
        }
        for (int i = 0; i < devices.size(); i++) {
            Device device = (Device) devices.elementAt(i);
            if (address.equals(device.getAddress())) {
                return device;
            }
        }
        return null;
    }

    public final Device findDeviceById(int id) {
        for (int i = 0; i < devices.size(); i++) {
            Device device = (Device) devices.elementAt(i);
            if (device.getId() == id) {
                return device;
            }
        }
        return null;
    }

    public final void addDevice(Device device) {
        devices.addElement(device);
    }

    public final void removeDevice(Device device) {
        devices.removeElement(device);
        pending.removeElement(device);
    }

    /** Takes the contact out of every group. */
    public final void detachDevice(Device device) {
        for (int i = 0; i < groups.size(); i++) {
            ((ContactGroup) groups.elementAt(i)).getDevices().removeElement(device);
        }
    }

    /** Forgets the contacts still waiting for a group; called before a list reply is applied. */
    public final void clearPending() {
        pending.removeAllElements();
    }

    public final Vector getDevices() {
        return devices;
    }

    public final Vector getGroups() {
        return groups;
    }

    public final ContactGroup findGroupById(int id) {
        for (int i = 0; i < groups.size(); i++) {
            ContactGroup group = (ContactGroup) groups.elementAt(i);
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }

    public final void addGroup(ContactGroup group) {
        groups.addElement(group);
    }

    public final void removeGroup(ContactGroup group) {
        groups.removeElement(group);
    }

    public final int getRevision() {
        return revision;
    }

    public final void setRevision(int revision) {
        this.revision = revision;
    }

    public final int getSavedRevision() {
        return savedRevision;
    }

    public final void setSavedRevision(int revision) {
        savedRevision = revision;
    }

    /** Contacts whose groups are not all known yet. */
    public final int getPendingCount() {
        return pending.size();
    }

    public final boolean hasPendingChange(Device device) {
        return pending.contains(device);
    }

    /** Files a waiting contact again in its groups; it waits on while one is still unknown. */
    public final void commitDevice(Device device) {
        pending.removeElement(device);
        linkDevice(device, device.groupIds, true);
    }

    /**
     * Files the contact in the groups with these ids. With keepPending, a contact naming an unknown
     * group waits for it; otherwise unknown ids are passed over.
     */
    public final void linkDevice(Device device, int[] groupIds, boolean keepPending) {
        if (groupIds == null) {
            return;
        }
        boolean missing = false;
        for (int i = 0; i < groupIds.length; i++) {
            ContactGroup group = findGroupById(groupIds[i]);
            if (group != null) {
                group.addDevice(device);
            } else {
                missing = true;
            }
        }
        if (missing && keepPending) {
            device.groupIds = groupIds;
            if (!pending.contains(device)) {
                pending.addElement(device);
            }
        }
    }

    /**
     * Reads a contact or participant node. With existingOnly it only looks the contact up (by id,
     * then address) and may return null; otherwise it adds a new one and takes over the node's id,
     * address and name. A list entry also sets the change number, the flags and the groups.
     */
    public final Device parseDevice(WbxmlNode node, boolean existingOnly, boolean listEntry) {
        WbxmlAttribute attr = node.getAttribute(5);
        int id = attr == null ? -1 : attr.getNumber();
        String address = null;
        String name = null;
        boolean blocked = false;
        int[] ids = null;
        for (WbxmlNode child = node.firstChild(); child != null; child = child.next()) {
            switch (child.tagId) {
                case 5:
                    address = child.getText();
                    break;
                case 6:
                    name = child.getText();
                    break;
                case 8:
                    blocked = true;
                    break;
                case 9:
                    ids = child.getIntArray();
                    break;
                default:
                    break;
            }
        }

        Device device = null;
        if (id != -1) {
            device = findDeviceById(id);
        }
        if (device == null) {
            device = findDevice(address);
        }
        if (existingOnly) {
            return device;
        }
        if (device == null) {
            device = new Device(id, address);
            addDevice(device);
        }
        if (id != -1) {
            device.setId(id);
        }
        if (address != null) {
            device.setAddress(address);
        }
        if (name != null) {
            device.setDisplayName(name);
        }

        if (listEntry) {
            if ((attr = node.getAttribute(6)) != null) {
                device.setChangeNumber(attr.getNumber());
            }
            if ((attr = node.getAttribute("mc:presenceupdates")) != null) {
                device.setPresenceEnabled(attr.asBoolean());
            }
            if ((attr = node.getAttribute("mc:mobileenabled")) != null) {
                device.setMobileEnabled(attr.asBoolean());
            }
            if ((attr = node.getAttribute("mc:propertyupdates")) != null) {
                device.setPropertyUpdates(attr.asBoolean());
            }
            device.setAllowed(!blocked);
            detachDevice(device);
            linkDevice(device, ids, true);
        }
        return device;
    }

    /** Reads a group node: adds or updates the group and files the contacts waiting for it. */
    public final void updateFromNode(WbxmlNode node) {
        WbxmlAttribute attr = node.getAttribute(5);
        if (attr == null) {
            return;
        }
        int id = attr.getNumber();
        ContactGroup group = findGroupById(id);
        if (group == null) {
            group = new ContactGroup(id);
            addGroup(group);
        }
        if ((attr = node.getAttribute(6)) != null) {
            group.setChangeNumber(attr.getNumber());
        }
        for (WbxmlNode child = node.firstChild(); child != null; child = child.next()) {
            switch (child.tagId) {
                case 6:
                    group.setName(child.getText());
                    break;
                case 11:
                    group.setKind((byte) child.getInt());
                    break;
                default:
                    break;
            }
        }

        for (int i = pending.size() - 1; i >= 0; i--) {
            Device device = (Device) pending.elementAt(i);
            pending.removeElementAt(i);
            linkDevice(device, device.groupIds, true);
        }
    }
}
