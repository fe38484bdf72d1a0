package com.ralnetra.dp;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ErrorCode;

/**
 * Exception used by the data provider code (protocol and connection
 * errors; errors from callbacks are {@link DpCallbackException}).
 */
public class DpException extends ConfException {

    private static final long serialVersionUID = 5012858201730542361L;

    /** Creates the exception with a message. */
    public DpException(String msg) {
        super(msg);
    }

    /** Creates the exception with a message and an error code. */
    public DpException(String msg, ErrorCode code) {
        super(msg, code);
    }

    /** Creates the exception with a message, an error code and a cause. */
    public DpException(String msg, ErrorCode code, Throwable cause) {
        super(msg, code, cause);
    }

    /**
     * Makes the exception for an error reply from the daemon.
     *
     * @param r the error reply
     * @return the exception
     */
    public static DpException mk(ConfResponse r) {
        // Only the message and error code from ConfException.mk are carried over. The result is
        // always a DpException and has no cause attached.
        ConfException e = ConfException.mk(r);
        return new DpException(e.getMessage(), e.getErrorCode());
    }
}
