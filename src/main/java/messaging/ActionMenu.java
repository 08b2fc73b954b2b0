/*
 * Keeps menu items in twelve slot lists, gives each a rising id, and shows the first item of the
 * lowest non-empty slot on a ChatCanvas. addMenuItem files items, and showCurrent builds the
 * screen from that first item, records its id as selected and makes the screen current.
 * removeSelected, removeItem and dismissTop take items out, while lookups by id scan the slots in
 * order. The host ChatController supplies the displayable recorded by setCurrent and becomes the
 * screen's controller. openUrl hands a URL to the platform and quits the app when the platform
 * asks for that.
 */
package messaging;

import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class ActionMenu {

    /**
     * Twelve Vectors indexed by slot number; showCurrent takes from lower slots first.
     */
    private Vector slots;
    private ChatController host;
    /**
     * The last id handed out; ids start at 1 and go back to 0 only in reset.
     */
    private int nextId;
    /**
     * Id of the item showCurrent put on screen, or -1 when none is.
     */
    private int selectedId;
    private Displayable current;
    public ChatCanvas screen;

    /**
     * The no-argument form sets no fields, so slots, host and screen stay null.
     */
    public ActionMenu() {
    }

    public ActionMenu(ChatController controller) {
        current = null;
        selectedId = -1;
        nextId = 0;
        slots = new Vector(12);
        host = null;
        screen = null;
        host = controller;
        if (slots != null) {
            slots.removeAllElements();
            slots = null;
        }
        // Twelve empty slots exist before the screen is created and reset.
        slots = new Vector(12);
        for (int i = 0; i < 12; i++) {
            slots.addElement(new Vector(1));
        }
        screen = new ChatCanvas(false);
        resetScreen();
    }

    private Vector getSlot(byte slotIndex) {
        return (Vector) slots.elementAt(slotIndex);
    }

    /**
     * A slot outside 0..11 returns -1 and adds nothing. Otherwise the id is pre-incremented, so
     * the first item after construction or reset gets 1. Duplicate texts are allowed, and items
     * within a slot keep their insertion order.
     */
    public final int addMenuItem(byte slotIndex, int itemType, String text, String hint, int softKey1, int softKey2, Object data) {
        if (slotIndex < 0 || slotIndex > 11) {
            return -1;
        }
        MenuItem menuItem;
        (menuItem = new MenuItem(++nextId, itemType)).setData(data);
        menuItem.setText(text, hint);
        menuItem.softKey1 = softKey1;
        menuItem.softKey2 = softKey2;
        getSlot(slotIndex).addElement(menuItem);
        Displayable displayable;
        // Each time the host has a displayable, it is recorded as current.
        if ((displayable = host.getDisplayable()) != null) {
            setCurrent(displayable);
        }
        return menuItem.getId();
    }

    public final Displayable getCurrent() {
        return current;
    }

    public final void setCurrent(Displayable displayable) {
        current = displayable;
    }

    /**
     * Removes only the first item whose id equals selectedId; with selectedId at -1 nothing
     * matches, since ids start at 1.
     */
    public final void removeSelected() {
        int targetId = selectedId;

        for (int slotIndex = 0; slotIndex < 12; slotIndex++) {
            Vector vector;
            if ((vector = getSlot((byte) slotIndex)).size() > 0) {
                for (int itemIndex = 0; itemIndex < vector.size(); itemIndex++) {
                    if (((MenuItem) vector.elementAt(itemIndex)).getId() == targetId) {
                        vector.removeElementAt(itemIndex);
                        selectedId = -1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Works like removeSelected for any id, but a match also clears the selection whatever it was
     * and sends key code -7 to the screen; no match changes nothing.
     */
    public final void removeItem(int targetId) {
        for (int slotIndex = 0; slotIndex < 12; slotIndex++) {
            Vector vector;
            if ((vector = getSlot((byte) slotIndex)).size() > 0) {
                for (int itemIndex = 0; itemIndex < vector.size(); itemIndex++) {
                    if (((MenuItem) vector.elementAt(itemIndex)).getId() == targetId) {
                        vector.removeElementAt(itemIndex);
                        selectedId = -1;
                        screen.keyPressed(-7);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Also clears ChatController.lastSelected and restarts ids, so later items are numbered from 1
     * again.
     */
    public final void reset() {
        ChatController.lastSelected = -1;
        selectedId = -1;
        nextId = 0;
        if (slots != null) {
            slots.removeAllElements();
            slots = null;
        }
        slots = new Vector(12);
        for (int i = 0; i < 12; i++) {
            slots.addElement(new Vector(1));
        }
    }

    /**
     * Returns the first item with that id, scanning slot 0 to 11, or null.
     */
    private MenuItem findItem(int targetId) {
        for (int slotIndex = 0; slotIndex < 12; slotIndex++) {
            Vector vector;
            if ((vector = getSlot((byte) slotIndex)).size() > 0) {
                for (int itemIndex = 0; itemIndex < vector.size(); itemIndex++) {
                    MenuItem item;
                    if ((item = (MenuItem) vector.elementAt(itemIndex)).getId() == targetId) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public final void setItemOrder(int targetId, int order) {
        MenuItem item;
        if ((item = findItem(targetId)) != null) {
            item.order = order;
        }
    }

    public final boolean isEmpty() {
        for (int slotIndex = 0; slotIndex < 12; slotIndex++) {
            Vector vector = getSlot((byte) slotIndex);
            if (vector.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets editable, so showCurrent shows the item's text in an EditSession instead of as plain
     * text.
     */
    public final void hideItem(int targetId) {
        MenuItem item;
        if ((item = findItem(targetId)) != null) {
            item.editable = true;
        }
    }

    public final Object getItemData(int targetId) {
        Object data;
        MenuItem item;
        if ((item = findItem(targetId)) != null) {
            data = item.getData();
        } else {
            data = null;
        }
        return data;
    }

    /**
     * Gives 0 when nothing is selected or when the selected id no longer exists.
     */
    public final int getSelectedValue() {
        int selectedValue = 0;
        MenuItem item;
        if ((item = findItem(selectedId)) != null) {
            selectedValue = item.getValue();
        }
        return selectedValue;
    }

    public final int getSelectedId() {
        return selectedId;
    }

    public final boolean showCurrent() {
        MenuItem firstItem = null;

        for (int slotIndex = 0; slotIndex < 12; slotIndex++) {
            Vector vector;
            if ((vector = getSlot((byte) slotIndex)).size() > 0) {
                firstItem = (MenuItem) vector.elementAt(0);
                break;
            }
        }
        // With every slot empty, false is returned and the screen is left untouched.
        if (firstItem == null) {
            return false;
        }
        // The screen is cleared before each item so nothing from an earlier item remains.
        resetScreen();
        screen.setLabel(0, firstItem.getTitle());
        if (firstItem.softKey1 != -1) {
            screen.addSoftKey(firstItem.softKey1);
        }
        if (firstItem.softKey2 != -1) {
            screen.addSoftKey(firstItem.softKey2);
        }
        // Editable items get an EditSession filling the height between the header and the bottom
        // bar; items with detail show text plus detail; the rest show text alone.
        if (firstItem.editable) {
            int height = screen.getHeight();
            EditSession editor;
            (editor = new EditSession(screen.getWidth(), height - screen.getBottomBarHeight() - screen.headerHeight,
                    screen.getOrigin(), MsnUtils.defaultFont, false, host, true, false)).setActive(false);
            editor.setText(firstItem.getText());
            editor.scrollToTop();
            screen.addWidget(editor, 0, screen.headerHeight, 4);
        } else if (firstItem.hasDetail()) {
            screen.setText(firstItem.getText(), 1);
            screen.setDetail(firstItem.getDetail());
        } else {
            screen.setText("", firstItem.getText());
        }
        // The order is applied only to items with no soft keys.
        if (firstItem.softKey1 == -1 && firstItem.softKey2 == -1) {
            screen.setOrder(firstItem.order);
        }
        // A pending close is answered with key code -7 before the screen is shown.
        if (screen.closePending) {
            screen.keyPressed(-7);
        }
        screen.dispatchEvent(200);
        screen.setController(host);
        // The selection is set last, so getSelectedValue and removeSelected refer to the item now
        // showing.
        selectedId = firstItem.getId();
        MsnUtils.getDisplay().setCurrent(screen);
        return true;
    }

    private void resetScreen() {
        ChatCanvas.resetShared();
        screen.clearContent();
        screen.clearCommands();
        screen.setScrollable(false);
        screen.resetScroll();
    }

    /**
     * Only the head of slot 2 is dropped, and the selection is cleared if that head is the one
     * showing; an empty slot 2 changes nothing.
     */
    public final void dismissTop() {
        Vector vector;
        if ((vector = getSlot((byte) 2)).size() > 0) {
            if (((MenuItem) vector.elementAt(0)).getId() == selectedId) {
                selectedId = -1;
            }
            vector.removeElementAt(0);
        }
    }

    /**
     * platformRequest returns true when the MIDlet must exit before the request can go ahead, and
     * in that case the app quits. False is returned only when the platform cannot handle the URL.
     */
    public static boolean openUrl(String url, MIDlet midlet) {
        try {
            boolean quit = midlet.platformRequest(url);
            new StringBuffer("bQuit=[").append(quit).append("]").toString();
            if (quit) {
                MsnMIDlet.quitApp();
            }

            return true;
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
