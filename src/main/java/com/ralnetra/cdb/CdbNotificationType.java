package com.ralnetra.cdb;

/**
 * Types of subcription
 **/

public enum CdbNotificationType {
    SUB_PREPARE(1),
    SUB_COMMIT(2),
    SUB_ABORT(3),
    SUB_OPER(4);

    /**
     * Fixed code per constant, returned by getValue and matched by valueOf(int).
     */
    private int value;

    CdbNotificationType(int value){
	this.value = value;
    }

    /**
     * Returns the integer value of the CdbNotificationType
     * @return the integer value of the CdbNotificationType
     */
    public int getValue(){
	return value;
    }
    
    /**
     * Returns an equivalent CdbNotificationType, of the supplied
     * integer value
     * @param i - an integer value
     * @return an equivalent CdbNotificationType, or null if not found
     */
    public static CdbNotificationType valueOf(int i) {
        // Linear scan over the four constants. An unknown code returns null, so callers must check
        // for it.
        for (CdbNotificationType op : CdbNotificationType.values()) {
            if (op.getValue() == i) {
                return op;
            }
        }
        return null;
    }
}
