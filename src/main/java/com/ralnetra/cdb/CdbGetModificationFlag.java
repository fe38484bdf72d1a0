package com.ralnetra.cdb;

/**
 * Flags used by CdbSession.getModifications 
 *
 */
public enum CdbGetModificationFlag {
    /**
     * Each value is a separate bit, so flags can be ORed into one mask.
     */
    CDB_GET_MODS_INCLUDE_LISTS(1),

    // iterate in reverse order
    CDB_GET_MODS_REVERSE(1<<1),

    // Do not report modifications of default values
    CDB_GET_MODS_SUPPRESS_DEFAULTS(1<<2),

    // Do not use backquotes in CLI output
    CDB_GET_MODS_CLI_NO_BACKQUOTES(1<<3),
    
    // Report move operations
    CDB_GET_MODS_INCLUDE_MOVES(1<<4),

    // Report ancestor delete operations
    CDB_GET_MODS_WANT_ANCESTOR_DELETE(1<<5);

    private int value;

    public int getValue() {
        return value;
    }

    CdbGetModificationFlag(int i) {
        value = i;
    }

    /**
     * Returns an equivalent CdbGetModificationFlag, of the supplied
     * integer value
     * @param i - an integer value
     * @return an equivalent CdbGetModificationFlag, or null if not found
     */
    public static CdbGetModificationFlag valueOf(int i) {
        // Matches one flag value only. A combined mask such as 3 (1 | 2) finds no constant and
        // returns null.
        for (CdbGetModificationFlag op : CdbGetModificationFlag.values()) {
            if (op.getValue() == i) {
                return op;
            }
        }
        return null;
    }
}
