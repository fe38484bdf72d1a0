/*
 * Numeric codes for transaction callback kinds, each a distinct single bit from 0x0001 to 0x0080,
 * so several fit in one mask.
 */
package com.ralnetra.dp.proto;

public enum TransCBType {

    INIT(0x0001),
    TRANS_LOCK(0x0002),
    TRANS_UNLOCK(0x0004),
    WRITE_START(0x0008),
    PREPARE(0x0010),
    ABORT(0x0020),
    COMMIT(0x0040),
    FINISH(0x0080);

    private int value;

    private TransCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
