/*
 * Numeric codes for service callback kinds; each is a distinct single bit, so the codes combine
 * into a mask.
 */
package com.ralnetra.dp.proto;

public enum ServiceCBType {

    PRE_MODIFICATION(0x0001),
    POST_MODIFICATION(0x0002),
    CREATE(0x0004),
    PRE_LOCK_CREATE(0x0020);
    
    private int value;

    private ServiceCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
