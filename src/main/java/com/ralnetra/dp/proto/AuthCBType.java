/*
 * The single authentication callback kind, with the numeric code getValue() returns.
 */
package com.ralnetra.dp.proto;

public enum AuthCBType {
    AUTH(0x0001);

    private int value;

    private AuthCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
