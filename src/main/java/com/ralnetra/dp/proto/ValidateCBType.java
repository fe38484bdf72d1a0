/*
 * The single validate callback kind, with code zero; ValidateCallbackProxy matches annotation
 * types against it.
 */
package com.ralnetra.dp.proto;

public enum ValidateCBType {
    VALIDATE(0x0000);
    
    private int value;
    
    private ValidateCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
    
}
