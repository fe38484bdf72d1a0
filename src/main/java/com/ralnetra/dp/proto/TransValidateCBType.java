/*
 * Codes for the two transaction-validation callback kinds; INIT's code is zero and sets no bit.
 */
package com.ralnetra.dp.proto;

public enum TransValidateCBType {
    INIT(0x0000),
    STOP(0x0001);
    
    private int value;
    
    private TransValidateCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
}
