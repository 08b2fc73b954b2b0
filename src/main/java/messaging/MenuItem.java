package messaging;

/**
 * One entry of an ActionMenu slot: a popup with a title, a text and up to two soft keys.
 */
final class MenuItem {

    private int id;
    private int value;
    private Object data;
    private String title;
    private String text;
    private String detail;
    // Packed soft-key codes (pos << 16 | char), -1 for none
    int softKey1 = -1;
    int softKey2 = -1;
    // Set by ActionMenu.hideItem: the text is shown in a read-only EditSession
    boolean editable;
    // Time-out of a popup without soft keys, in canvas ticks
    int order;

    MenuItem(int id, int value) {
        this.id = id;
        this.value = value;
    }

    void setData(Object data) {
        this.data = data;
    }

    Object getData() {
        return data;
    }

    void setText(String title, String text) {
        this.title = title;
        this.text = text;
    }

    int getId() {
        return id;
    }

    int getValue() {
        return value;
    }

    String getTitle() {
        return title;
    }

    String getText() {
        return text;
    }

    boolean hasDetail() {
        return detail != null;
    }

    String getDetail() {
        return detail;
    }
}
