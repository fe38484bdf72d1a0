/*
 * Iteration option flags, each holding a distinct single-bit mask; valueOf(int) turns one exact
 * mask back into its constant.
 */
package com.ralnetra.conf;

public enum ConfIterateFlags {
    ITER_WANT_PREV(0x01),
    ITER_WANT_ANCESTOR_DELETE(0x02),
    ITER_WANT_ATTR(0x04),

    ITER_WANT_CLI_STR(0x08),
    ITER_WANT_SCHEMA_ORDER(0x10),
    ITER_WANT_LEAF_FIRST_ORDER(0x20),
    ITER_WANT_LEAF_LAST_ORDER(0x40),
    ITER_WANT_REVERSE(0x80),
    ITER_WANT_LEAF_LIST_AS_LEAF(0x200), // Visit each leaf-list entry as if it
    // were a regular leaf

    ;

    private int value;

    ConfIterateFlags(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Checks each constant for an exact match, so a combined mask such as 0x05, or the absent
     * 0x100, returns null.
     */
    public static ConfIterateFlags valueOf(int i) {
        for (ConfIterateFlags op : ConfIterateFlags.values()) {
            if (op.getValue() == i) {
                return op;
            }
        }
        return null;
    }

}
