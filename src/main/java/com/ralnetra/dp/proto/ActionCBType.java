/*
 * Numeric codes for action callback kinds, each a distinct single bit from 0x0001 to 0x0010.
 */
package com.ralnetra.dp.proto;

public enum ActionCBType {

    INIT(0x0001),
    ABORT(0x0002),
    ACTION(0x0004),
    COMMAND(0x0008),
    COMPLETION(0x0010);

    private int value;

    private ActionCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
