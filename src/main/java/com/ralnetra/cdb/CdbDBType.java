package com.ralnetra.cdb;

/**
 * Types of DB to open
 **/

public enum CdbDBType {
    /**
     * Each constant carries a fixed integer that getValue returns; the ordinal is not used.
     */
    CDB_RUNNING(1),
    CDB_STARTUP(2),
    CDB_OPERATIONAL(3),
    CDB_PRE_COMMIT_RUNNING(4);

    private int value;

    CdbDBType(int value) {
        this.value = value;
    }

    /**
     * Returns the integer value of the CdbDBType
     * @return the integer value of the CdbDBType
     */
    public int getValue() {
        return value;
    }
}
