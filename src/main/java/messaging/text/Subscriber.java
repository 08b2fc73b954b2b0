/*
 * Holds one contact's address, alias, id, priority and mobile flag, filled from a WBXML node by
 * setFromNode or through the setters. The mobile flag starts on, and getName falls back to the
 * part of the address before the @ when no alias is set.
 */
package messaging.text;

import app.wbxml.dom.WbxmlAttribute;
import app.wbxml.dom.WbxmlNode;

/**
 * Contact list subscriber entry.
 * Contains identity information (address, alias) and the mobile capability flag.
 */
public final class Subscriber {
    private String address;
    private String alias;

    private int priority = 0;
    private boolean mobileEnabled = true;
    private int subscriberId;

    public final void setId(int subscriberId) {
        this.subscriberId = subscriberId;
    }

    /**
     * Populate from a WBXML subscriber node.
     * @return true if successfully loaded
     */
    public final boolean setFromNode(WbxmlNode node) {
        if (node == null) {
            return false;
        }

        WbxmlAttribute val;

        // A missing attribute leaves the current value, so a node without it keeps whatever was
        // set before.
        if ((val = node.getAttribute("mc:mobileenabled")) != null) {
            mobileEnabled = val.asBoolean();
        }

        if ((val = node.getAttribute("mc:id")) != null) {
            subscriberId = val.getNumber();
        }

        // Iterate child nodes for address and alias
        WbxmlNode child = node.firstChild();
        while (child != null) {
            // Only tagId is checked, not the code page; tag 5 sets the address, tag 6 the alias,
            // and when a tag repeats the last one wins.
            switch (child.tagId) {
                case 5:
                    address = child.getText();
                    break;

                case 6:
                    alias = child.getText();
                    break;

                default:
            }
            child = child.next();
        }

        // Returns true for any non-null node, even one with no known attributes or children.
        return true;
    }

    protected final int getId() {
        return subscriberId;
    }

    protected final void setMobileEnabled(boolean mobileEnabled) {
        this.mobileEnabled = mobileEnabled;
    }

    protected final boolean isMobileEnabled() {
        return mobileEnabled;
    }

    protected final void setName(String alias) {
        this.alias = alias;
    }

    protected final String getName() {
        if (alias == null) {
            // Returns null when neither alias nor address is set; an address without @ is returned
            // whole.
            if (address == null || address.indexOf('@') < 0) {
                return address;
            }
            // Fall back to the local part of the address (before @)
            int atIdx = address.indexOf('@');
            // For example, an address of user@host gives the name user.
            String name = address.substring(0, atIdx);
            return name;
        }
        return alias;
    }

    protected final void setPriority(int priority) {
        this.priority = priority;
    }

    protected final int getPriority() {
        return priority;
    }
}
