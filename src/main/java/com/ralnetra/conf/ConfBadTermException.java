package com.ralnetra.conf;

/**
 * Exception thrown when a term does not have the shape a value needs.
 */
public class ConfBadTermException extends ConfException {

    private static final long serialVersionUID = 3164712289475230618L;

    /**
     * Creates the exception.
     *
     * @param msg the message
     * @param code the error code
     * @param cause the cause
     */
    public ConfBadTermException(String msg, ErrorCode code, Throwable cause) {
        // Message, code and cause are passed to ConfException unchanged.
        super(msg, code, cause);
    }
}
