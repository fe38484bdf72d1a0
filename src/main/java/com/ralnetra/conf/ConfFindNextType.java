package com.ralnetra.conf;

/**
 * How a find-next request picks the list entry to start from.
 */
public enum ConfFindNextType {
    /** The first entry after the given key. */
    NEXT(0),
    /** The entry with the given key if it exists, else the one after. */
    SAME_OR_NEXT(1);

    /**
     * The number that valueOf(int) maps back to the constant.
     */
    private final int value;

    ConfFindNextType(int value) {
        this.value = value;
    }

    /**
     * Returns the type with a number.
     *
     * @param value the number
     * @return the type, or null for an unknown number
     */
    public static ConfFindNextType valueOf(int value) {
        // An unknown number returns null rather than throwing, so callers must check the result.
        for (ConfFindNextType t : values()) {
            if (t.value == value) {
                return t;
            }
        }
        return null;
    }
}
