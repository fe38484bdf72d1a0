package com.ralnetra.dp.proto;

/*
 * flags passed to, and from the dp daemon
 * Bitfield
 */
public enum DpFlag {
    
    /**
     * Values 4 and 32; setting both flags gives 36.
     */
    NO_DEFAULTS(1<<2),
    LEAF_LIST_AS_LEAF (1<<5);

    private int value;

    private DpFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
