package com.ralnetra.cdb;

/**
 * CdbPhase is returned in response to a getPhase
 * 
 */

public class CdbPhase {
    private int phase;
    public static final int FLAG_INIT    = 1;  // phase was in init mode
    public static final int FLAG_UPGRADE = 2;  // phase was in upgrade mode
    private int flag;
    
    /**
     * Package-private, so only code in com.ralnetra.cdb creates instances.
     */
    CdbPhase(int phase, int flag) {
        this.phase = phase;
        this.flag = flag;
    }

    /**
     * The current phase of the Cdb
     * @return The current phase
     */
    public int getCurrentPhase() {
        return phase;
    }

    public int getFlag() {
        return flag;
    }
    
    /**
     * Returns a string representation of CdbPhase
     * @return a string representation of this CdbPhase
     */
    @Override
    public String toString() {
        
        // flag is compared as a whole. Any value other than 1 or 2, including 0 or 3, prints
        // FLAG_NONE.
        String t = "FLAG_NONE";
        switch (flag) {
        case FLAG_INIT:
            t = new String("FLAG_INIT");
            break;
        case FLAG_UPGRADE:
            t = new String("FLAG_UPGRADE");
            break;
        default:
            break;
        }
        return new String("CdbPhase(phase=" + phase + ",flag=" + t + ")");
    }
}
