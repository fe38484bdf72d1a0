/*
 * Numeric codes for the four authorization callback kinds, each read through getValue().
 */
package com.ralnetra.dp.proto;

public enum AuthorizationCBType {

    CHECK_CMD_ACCESS (0x0001),
    CHECK_DATA_ACCESS (0x0002),
    CMD_FILTER (0x2711),
    DATA_FILTER (0x2712);
    
    private int value;

    private AuthorizationCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
