package com.ralnetra.conf;

/**
 * Flags for a diff iteration (the same numbers as {@link ConfIterateFlags}).
 */
public enum DiffIterateFlags {
    /** Also give the previous value of a changed leaf. */
    ITER_WANT_PREV(0x01),
    /** Report ancestor delete operations. */
    ITER_WANT_ANCESTOR_DELETE(0x02),
    /** Also report attribute changes. */
    ITER_WANT_ATTR(0x04),
    /** Also give the CLI text of the changes. */
    ITER_WANT_CLI_STR(0x08),
    /** Visit the nodes in schema order. */
    ITER_WANT_SCHEMA_ORDER(0x10),
    /** Visit the leafs of a node before its other children. */
    ITER_WANT_LEAF_FIRST_ORDER(0x20),
    /** Visit the leafs of a node after its other children. */
    ITER_WANT_LEAF_LAST_ORDER(0x40),
    /** Visit the changes in reverse order. */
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
