package app.wbxml.dom;

/**
 * One attribute of a decoded element: the code of its start token, the name before = in that
 * token, and its value (the fixed text after =, or the value read after the token).
 */
public final class WbxmlAttribute {
    private int code;
    String name;
    private Object value;

    public WbxmlAttribute(int code, String name, Object value) {
        this.code = code;
        this.name = name;
        this.value = value;
    }

    /**
     * The token code, which for a full token such as c:status=success is the value itself.
     */
    public final int getCode() {
        return code;
    }

    /**
     * The value as an int: a number token, or digits.
     */
    public final int getNumber() {
        if (value instanceof Integer) {
            return ((Integer) value).intValue();
        }
        return Integer.parseInt((String) value);
    }

    public final boolean asBoolean() {
        return "True".equals(value);
    }
}
