/*
 * Gives each authorization operation a distinct power-of-two integer code, so codes can be
 * combined as bit flags, and finds an operation again from its code.
 */
package com.ralnetra.dp;

/**
 * Authorization operation to be checked.
 */
public enum AuthorizationOperCheck {

    READ(1),
    EXECUTE(2),
    CREATE(4),
    UPDATE(8),
    DELETE(16),
    WRITE(32),
    INTERMEDIATE(256),
    FINAL(512);

    /**
     * Returns enum value.
     */
    public int getValue() {
        return value;
    }

    private int value = 0;

    private AuthorizationOperCheck(int value) {
        this.value = value;
    }

    /**
     * Returns AuthorizationOperCheck by value
     */
    public static AuthorizationOperCheck getType(int i) {
        // This scans every constant and returns only an exact match. A combined mask such as 3
        // (READ plus EXECUTE) or an unknown code yields null, not an exception.
        for (AuthorizationOperCheck op : AuthorizationOperCheck.values()) {
            if (op.getValue() == i) {
                return op;
            }
        }
        return null;
    }
}
