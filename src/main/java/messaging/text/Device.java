package messaging.text;

/**
 * A contact: an entry of the contact list, or a person met in a conversation who is not on it.
 *
 * <p>Status values are the client's own presence bytes: 1 online, 2 offline, 4 busy, 6 be right
 * back, 7 away, 8 on the phone, 9 out to lunch. The flags byte is saved with the contact list.
 */
public final class Device {

    private static final byte BLOCKED = 0x01;
    private static final byte PRESENCE_UPDATES = 0x02;
    private static final byte MOBILE_ENABLED = 0x04;
    private static final byte PROPERTY_UPDATES = 0x08;
    private static final byte MOBILE_LOGIN = 0x10;

    /** Longest display name kept (JAD property NickNameLen). */
    private static int maxNickLength = 30;

    private int id = -1;
    private int changeNumber;
    private byte flags;
    private String address;
    private String displayName;
    private byte status = 2;

    /** Group ids from the last list entry, kept while one of the groups is not known yet. */
    int[] groupIds;

    public Device() {
    }

    public Device(String address) {
        this.address = address;
    }

    public Device(int id, String address) {
        this.id = id;
        this.address = address;
    }

    /** changeNumber is the server's change number of this contact. */
    public Device(int id, String address, int changeNumber) {
        this.id = id;
        this.address = address;
        this.changeNumber = changeNumber;
    }

    public static void setMaxNickLength(int length) {
        maxNickLength = length;
    }

    public final int getId() {
        return id;
    }

    public final void setId(int id) {
        this.id = id;
    }

    public final int getChangeNumber() {
        return changeNumber;
    }

    public final void setChangeNumber(int changeNumber) {
        this.changeNumber = changeNumber;
    }

    public final byte getFlags() {
        return flags;
    }

    public final void setFlags(byte flags) {
        this.flags = flags;
    }

    public final String getAddress() {
        return address;
    }

    public final void setAddress(String address) {
        this.address = address;
    }

    /** The display name, or the address while the server has given none. */
    public final String getDisplayName() {
        if (displayName == null || displayName.length() == 0) {
            return address;
        }
        return displayName;
    }

    /** Names longer than the NickNameLen limit are cut. */
    public final void setDisplayName(String name) {
        if (name != null && name.length() > maxNickLength) {
            name = name.substring(0, maxNickLength);
        }
        displayName = name;
    }

    /** The name a conversation knows the contact by: its address. */
    public final String getName() {
        return address;
    }

    /** The text shown for the contact in a conversation's title. */
    public final String getDetails() {
        return getDisplayName();
    }

    public final byte getStatus() {
        return status;
    }

    public final void setStatus(byte status) {
        this.status = status;
    }

    public final boolean isBlocked() {
        return (flags & BLOCKED) != 0;
    }

    public final boolean isAvailable() {
        return !isBlocked();
    }

    public final void setAllowed(boolean allowed) {
        setFlag(BLOCKED, !allowed);
    }

    public final void setPresenceEnabled(boolean enabled) {
        setFlag(PRESENCE_UPDATES, enabled);
    }

    public final void setMobileEnabled(boolean enabled) {
        setFlag(MOBILE_ENABLED, enabled);
    }

    public final void setPropertyUpdates(boolean enabled) {
        setFlag(PROPERTY_UPDATES, enabled);
    }

    public final void setMobileLogin(boolean mobile) {
        setFlag(MOBILE_LOGIN, mobile);
    }

    private void setFlag(byte flag, boolean on) {
        if (on) {
            flags |= flag;
        } else {
            flags &= ~flag;
        }
    }

    /** A copy to edit; a request carries it and copyFrom applies it once the server agrees. */
    public final Device getSettings() {
        Device copy = new Device(id, address, changeNumber);
        copy.copyFrom(this);
        copy.status = status;
        return copy;
    }

    /** Takes over the settings of an edited copy: display name, change number and flags. */
    public final void copyFrom(Device other) {
        displayName = other.displayName;
        changeNumber = other.changeNumber;
        flags = other.flags;
    }
}
