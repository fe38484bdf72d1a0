package com.ralnetra.dp.proto;

/**
 * The different NanoService Callbacks
 */
public enum NanoServiceCBType {

    /**
     * This call tells the service that it has been created.
     */
    CREATE (0x0001),
    /**
     * The service has been deleted.
     */
    DELETE (0x0002);
    
    /**
     * CREATE is 1 and DELETE is 2, so together they give 3 without overlapping.
     */
    private int value;

    private NanoServiceCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
