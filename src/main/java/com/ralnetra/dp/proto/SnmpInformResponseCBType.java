/*
 * Declaration order differs from code order, so ordinal() and getValue() disagree: RESULT has
 * ordinal 0 but code 2.
 */
package com.ralnetra.dp.proto;

public enum SnmpInformResponseCBType {

    RESULT(0x0002), 
    TARGETS(0x0001);
    
    private int value;

    private SnmpInformResponseCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
