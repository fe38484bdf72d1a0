package com.ralnetra.conf;

/**
 * What happened to a node, as reported by a diff iteration.
 */
public enum DiffIterateOperFlag {
    /** The node was created. */
    MOP_CREATED(1),
    /** The node was deleted. */
    MOP_DELETED(2),
    /** Something below the node was modified. */
    MOP_MODIFIED(3),
    /** The value of a leaf was set. */
    MOP_VALUE_SET(4),
    /** A list entry was moved after another one (or first). */
    MOP_MOVED_AFTER(5),
    /** An attribute was set. */
    MOP_ATTR_SET(6);

    private final int value;

    DiffIterateOperFlag(int value) {
        this.value = value;
    }

    /**
     * Returns the number sent on the wire.
     *
     * @return the value
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the flag with a number.
     *
     * @param value the number
     * @return the flag, or null for an unknown number
     */
    public static DiffIterateOperFlag valueOf(int value) {
        for (DiffIterateOperFlag f : values()) {
            if (f.value == value) {
                return f;
            }
        }
        return null;
    }
}
