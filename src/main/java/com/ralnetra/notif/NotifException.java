package com.ralnetra.notif;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ErrorCode;

/**
 * Signals an exception in the notifications API.
 */
public class NotifException extends ConfException {
    private static final long serialVersionUID = -9121479290581508855L;

    public NotifException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public NotifException(String msg, ErrorCode code) {
        super(msg, code);
    }

    public NotifException(String msg, ErrorCode code, Throwable cause) {
        super(msg, code, cause);
    }

    public NotifException(String msg, int codeInteger, Throwable cause) {
        super(msg, codeInteger, cause);
    }

    /**
     * Return a NotifException which encodes information in an error
     * ConfResponse.
     * @param r to decode.
     */
    public static ConfException mk(ConfResponse r) {
        // The response is decoded by ConfException.mk first. Only the message and error code are
        // kept, and the decoded exception is not attached as the cause.
        ConfException e = ConfException.mk(r);
        return new NotifException(e.getMessage(), e.getErrorCode());
    }
}
