package com.ralnetra.conf;

/**
 * Flags for a diff iteration (the same numbers as {@link ConfIterateFlags}).
 */
public enum DiffIterateFlags {
    ITER_WANT_PREV(0x01),
    ITER_WANT_ANCESTOR_DELETE(0x02),
    ITER_WANT_ATTR(0x04),
    ITER_WANT_CLI_STR(0x08),
    ITER_WANT_SCHEMA_ORDER(0x10),
    ITER_WANT_LEAF_FIRST_ORDER(0x20),
    ITER_WANT_LEAF_LAST_ORDER(0x40),
    ITER_WANT_REVERSE(0x80),
    /** Visit each leaf-list entry as if it were a regular leaf. */
    ITER_WANT_LEAF_LIST_AS_LEAF(0x200);

    private final int value;

    DiffIterateFlags(int value) {
        this.value = value;
    }

    /**
     * Returns the bit of the flag.
     *
     * @return the bit value
     */
    public int getValue() {
        return value;
    }
}
