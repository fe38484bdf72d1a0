/*
 * Numeric codes for database callback kinds. Each code is a distinct single bit from 0x0001 to
 * 0x8000, so several can be OR-ed into one int mask and tested with AND.
 */
package com.ralnetra.dp.proto;

public enum DBCBType {


    CANDIDATE_COMMIT(0x0001),
    CANDIDATE_CONFIRMING_COMMIT(0x0002),
    CANDIDATE_RESET(0x0004),
    CANDIDATE_CHK_NOT_MODIFIED(0x0008),
    CANDIDATE_ROLLBACK_RUNNING(0x0010),
    CANDIDATE_VALIDATE(0x0020),
    ADD_CHECKPOINT_RUNNING(0x0040),
    DEL_CHECKPOINT_RUNNING(0x0080),
    ACTIVATE_CHECKPOINT_RUNNING(0x0100),
    COPY_RUNNING_TO_STARTUP(0x0200),
    LOCK(0x0400),
    UNLOCK(0x0800),
    DELETE_CONFIG(0x1000),
    LOCK_PARTIAL(0x2000),
    UNLOCK_PARTIAL(0x4000),
    RUNNING_CHK_NOT_MODIFIED(0x8000);

    private int value;

    private DBCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
}
