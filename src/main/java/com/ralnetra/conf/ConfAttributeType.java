package com.ralnetra.conf;

/**
 * The kinds of attribute a data node can carry; each has the number used on the wire.
 */
public enum ConfAttributeType {
    /** The node is inactive (present but not in effect). */
    INACTIVE(1),
    /** Free-form tags on the node. */
    TAGS(2),
    /** A free-form annotation (comment) on the node. */
    ANNOTATION(3),
    /** The origin of the node's value. */
    ORIGIN(4);

    private final int value;

    ConfAttributeType(int value) {
        this.value = value;
    }

    /**
     * Get the number used on the wire.
     *
     * @return the attribute type number
     */
    public int getValue() {
        return value;
    }

    /**
     * Get the attribute type of a wire number.
     *
     * @param value the attribute type number
     * @return the type, or null if the number is unknown
     */
    public static ConfAttributeType getType(long value) {
        // A linear scan over the four types. Any number not listed, including 0, gives null.
        for (ConfAttributeType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }
}
