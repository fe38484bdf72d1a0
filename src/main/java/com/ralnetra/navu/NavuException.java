package com.ralnetra.navu;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.maapi.MaapiException;

import java.io.IOException;

/**
 * This is the base class for exceptions thrown by Navu
 */
public class NavuException extends ConfException {

    /**
     * Changing this breaks deserializing instances serialized earlier.
     */
    private static final long serialVersionUID = -3955729313987725587L;

    /**
     * This construct a new exception with the msg as prefix and base
     * the error code on the supplied confexception object
     *
     * @param msg Error message
     * @param e   Exception where rest of the cause is derived
     */
    public NavuException(String msg, ConfException e) {
        // The message gets the prefix plus ": ". For example, "read failed" and a cause message
        // "timeout" give "read failed: timeout". The error code is taken from e.
        super(msg + ": " + e.getMessage(), e.getErrorCode(), e);
    }

    /**
     * Generate a NavuException with a cause set.
     *
     * @param msg   Error message
     * @param code  Error code
     * @param cause Exception where rest of the cause is derived
     */
    public NavuException(String msg, ErrorCode code, Throwable cause) {
        super(msg, code, cause);
    }

    /**
     * Constructs a NavuException.
     *
     * @param msg  Error message
     * @param code Error code
     */
    private NavuException(String msg, ErrorCode code) {
        // Private because only mk uses it, to set a code with no cause.
        super(msg, code);
    }

    /**
     * Constructs with the supplied cause.
     *
     * @param msg   the error message
     * @param cause error cause
     */
    public NavuException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /**
     * Constructs with the supplied message.
     *
     * @param msg the error message
     */
    public NavuException(String msg) {
        super(msg);
    }


    /**
     * Constructs from an IOException.
     *
     * @param e IOException to be converted into a ConfException
     */
    public NavuException(IOException e) {
        // Every IOException gets ERR_EOF, whatever the I/O failure was, and keeps the
        // IOException's own message.
        super(e.getMessage(), ErrorCode.ERR_EOF, e);
    }

    /**
     * Constructs from a MaapiException.
     *
     * @param e MaapiException to be converted into a ConfException
     */
    public NavuException(MaapiException e) {
        super(e.getMessage(), e.getErrorCode(), e);
    }

    /**
     * Constructs from a ConfException.
     *
     * @param e ConfException to be converted into a ConfException
     */
    public NavuException(ConfException e) {
        // Keeps the wrapped message and error code, so callers checking the code see the original
        // value.
        super(e.getMessage(), e.getErrorCode(), e);
    }

    /**
     * Constructs from a Certain cause.
     *
     * @param cause Certain cause
     */
    public NavuException(Throwable cause) {
        super(cause);
    }

    /**
     * Generate a NavuException with a cause set.
     *
     * @param msg         Error message
     * @param codeInteger Error code
     * @param cause       Exception where rest of the cause is derived
     */
    public NavuException(String msg, int codeInteger, Throwable cause) {
        super(msg, codeInteger, cause);
    }

    /**
     * Generates an exception from the ConfResponse.
     * The number and message of the response will be used.
     *
     * @param r ConfResponse object where information will be extracted.
     * @return an exception object.
     * Notice that it is not thrown!
     */
    public static ConfException mk(ConfResponse r) {
        ConfException e = ConfException.mk(r);
        // The new exception copies only the message and error code of the one built from the
        // response, and sets no cause. It is returned, not thrown.
        return new NavuException(e.getMessage(), e.getErrorCode());
    }

}
