package com.ralnetra.conf;

/**
 * What a diff iteration callback asks for next (the same names and numbers
 * as {@link ConfIterateResultFlag}).
 */
public enum DiffIterateResultFlag {
    /** Stop the iteration. */
    ITER_STOP(1),
    /** Continue into the children of the node. */
    ITER_RECURSE(2),
    /** Continue with the next sibling, skipping the children. */
    ITER_CONTINUE(3),
    /** Suspend the iteration (not supported by diff iteration). */
    ITER_SUSPEND(4);

    private final int value;

    DiffIterateResultFlag(int value) {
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
}
