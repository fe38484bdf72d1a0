/*
 * Four result codes numbered 1 to 4, with valueOf(int) mapping a number back to its constant.
 */
package com.ralnetra.conf;

public enum ConfIterateResultFlag {
    ITER_STOP(1),
    ITER_RECURSE(2),
    ITER_CONTINUE(3),
    ITER_SUSPEND(4)

    ;

    private int value;

    ConfIterateResultFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Scans each constant in turn, so any number outside 1 to 4, including 0, yields null.
     */
    public static ConfIterateResultFlag valueOf(final int i) {
        for (final ConfIterateResultFlag op : ConfIterateResultFlag.values()) {
            if (op.getValue() == i) {
                return op;
            }
        }
        return null;
    }

}
