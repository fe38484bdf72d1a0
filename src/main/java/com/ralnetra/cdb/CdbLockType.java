package com.ralnetra.cdb;

/**
 * Flags used by CdbSession.lock 
 *
 */
public enum CdbLockType {

    // wait if db is already locked
    LOCK_WAIT(1),    

    // bind lock to session
    LOCK_SESSION(1<<1),  
    
    // lock until request terminates
    LOCK_REQUEST(1<<2),  
 
    // lock subtree
    LOCK_PARTIAL(1<<3);  

    /**
     * The values are separate bits (1, 2, 4, 8), so lock types can be ORed together.
     */
    private int value;

    CdbLockType(int i) {
        this.value = i;
    }

    public int getValue() {
        return value;
    }

}
