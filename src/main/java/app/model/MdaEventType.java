package app.model;

/** Events that the identity-provider service reports through its callback. */
public enum MdaEventType {
    unknown(-1);

    private final int value;

    MdaEventType(int value) {
        this.value = value;
    }

    /** Maps an event value that the service sent; a value it doesn't know is unknown. */
    public static MdaEventType fromValue(int value) {
        for (MdaEventType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return unknown;
    }
}
