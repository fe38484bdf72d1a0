package com.ralnetra.dp;

/**
 * Thrown by a validation callback to accept the value with a warning;
 * the message is the warning shown to the user, who may then accept
 * or abort the commit.
 */
public class DpCallbackWarningException extends DpCallbackException {

    private static final long serialVersionUID = 8712590318245703116L;

    /** Creates the exception with the warning message. */
    public DpCallbackWarningException(String msg) {
        // Only this constructor exists, so a warning never carries a cause or an error code.
        super(msg);
    }
}
