/*
 * Gives each authorization outcome an integer code from 0 to 3 and finds the outcome again from a
 * code.
 */
package com.ralnetra.dp;

public enum AuthorizationResult {

    ACCEPT(0),
    REJECT(1),
    CONTINUE(2),
    DEFAULT(3);


    /**
     * Returns enum value.
     */
    public int getValue() {
        return value;
    }

    private int value = 0;

    private AuthorizationResult(int value) {
        this.value = value;
    }

    /**
     * Returns AuthorizationResult by value
     */
    public static AuthorizationResult getType(int i) {
        // This is an exact-match scan over all constants. Any code outside 0 to 3 yields null
        // rather than an exception.
        for (AuthorizationResult op : AuthorizationResult.values()) {
            if (op.getValue() == i) {
                return op;
            }
        }
        return null;
    }

}
