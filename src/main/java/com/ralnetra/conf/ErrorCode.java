package com.ralnetra.conf;

/**
 * Error codes that the daemon sends with an error reply, and that the
 * library puts in a {@link ConfException}. The number of each code is what
 * goes on the wire.
 */
public enum ErrorCode {
    /** No such element. */
    ERR_NOEXISTS(1),
    /** The element already exists. */
    ERR_ALREADY_EXISTS(2),
    /** Access denied. */
    ERR_ACCESS_DENIED(3),
    /** The element cannot be written. */
    ERR_NOT_WRITABLE(4),
    /** Bad value or term type. */
    ERR_BADTYPE(5),
    /** The element cannot be created. */
    ERR_NOTCREATABLE(6),
    /** The element cannot be deleted. */
    ERR_NOTDELETABLE(7),
    /** Bad path. */
    ERR_BADPATH(8),
    /** The element cannot be moved. */
    ERR_NOTMOVABLE(9),
    /** The datastore or object is locked. */
    ERR_LOCKED(10),
    /** The operation is not allowed in the current state. */
    ERR_BADSTATE(11),
    /** Internal error. */
    ERR_INTERNAL(12),
    /** Protocol usage error. */
    ERR_PROTOUSAGE(13),
    /** Operating system error (socket, file). */
    ERR_OS(14),
    /** End of file on a socket. */
    ERR_EOF(15),
    /** A resource limit was reached. */
    ERR_RESOURCE_DENIED(16),
    /** No case is set in a choice. */
    ERR_UNSET_CHOICE(17),
    /**
     * Validation gave warnings only; the error message holds one warning
     * per line (see {@link ConfException#mk(ConfResponse, ConfPath)}).
     */
    ERR_VALIDATION_WARNING(18);

    private final int value;

    ErrorCode(int value) {
        this.value = value;
    }

    /**
     * Returns the number of the code.
     *
     * @return the number sent on the wire
     */
    public int getValue() {
        return value;
    }

    /**
     * Returns the code with a number; an unknown number gives
     * {@link #ERR_INTERNAL}.
     *
     * @param value the number
     * @return the error code
     */
    public static ErrorCode valueOf(int value) {
        for (ErrorCode c : values()) {
            if (c.value == value) {
                return c;
            }
        }
        return ERR_INTERNAL;
    }
}
