package com.ralnetra.dp;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ErrorCode;

/**
 * Thrown by a data provider callback to make the request fail; its
 * message is sent to the daemon as the error message.
 */
public class DpCallbackException extends ConfException {

    /**
     * A fixed value keeps serialized instances readable by other builds of this class. Change it
     * only when the serialized form must become incompatible.
     */
    private static final long serialVersionUID = -4279410287963561327L;

    /** Creates the exception with an error message. */
    public DpCallbackException(String msg) {
        super(msg);
    }

    /** Creates the exception with a cause. */
    public DpCallbackException(Throwable cause) {
        super(cause);
    }

    /** Creates the exception with an error message, an error code and a cause. */
    public DpCallbackException(String msg, ErrorCode code, Throwable cause) {
        super(msg, code, cause);
    }
}
