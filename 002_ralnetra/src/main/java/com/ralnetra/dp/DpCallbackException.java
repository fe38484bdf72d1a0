package com.ralnetra.dp;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ErrorCode;

/**
 * Thrown by a data provider callback to make the request fail; its
 * message is sent to the daemon as the error message.
 */
public class DpCallbackException extends ConfException {

    private static final long serialVersionUID = -4279410287963561327L;

    public DpCallbackException(String msg) {
        super(msg);
    }

    public DpCallbackException(Throwable cause) {
        super(cause);
    }

    public DpCallbackException(String msg, ErrorCode code, Throwable cause) {
        super(msg, code, cause);
    }
}
