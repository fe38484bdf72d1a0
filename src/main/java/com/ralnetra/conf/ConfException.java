package com.ralnetra.conf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Exception thrown by the library, with the {@link ErrorCode} that the
 * daemon (or the library) gives the error.
 */
public class ConfException extends Exception {

    private static final long serialVersionUID = 6425961787211433213L;

    private final ErrorCode errorCode;
    /**
     * Transient: after serialization info is null, and toString leaves out the bracketed part.
     */
    private final transient Object info;

    /**
     * Creates an exception with code {@link ErrorCode#ERR_INTERNAL}.
     *
     * @param msg the message
     */
    public ConfException(String msg) {
        this(msg, ErrorCode.ERR_INTERNAL, null, null);
    }

    /**
     * Creates an exception with code {@link ErrorCode#ERR_INTERNAL}.
     *
     * @param msg the message
     * @param cause the cause
     */
    public ConfException(String msg, Throwable cause) {
        this(msg, ErrorCode.ERR_INTERNAL, cause, null);
    }

    /**
     * Creates an exception with code {@link ErrorCode#ERR_INTERNAL}; the
     * message is the cause's.
     *
     * @param cause the cause
     */
    public ConfException(Throwable cause) {
        // A null cause gives a null message.
        this(cause == null ? null : cause.toString(), ErrorCode.ERR_INTERNAL,
             cause, null);
    }

    /**
     * Creates an exception with an error code.
     *
     * @param msg the message
     * @param code the error code
     */
    public ConfException(String msg, ErrorCode code) {
        this(msg, code, null, null);
    }

    /**
     * Creates an exception with an error code and a cause.
     *
     * @param msg the message
     * @param code the error code
     * @param cause the cause
     */
    public ConfException(String msg, ErrorCode code, Throwable cause) {
        this(msg, code, cause, null);
    }

    /**
     * Creates an exception with an error code, a cause and where the error
     * happened (e.g. the socket), shown by {@link #toString()}.
     *
     * @param msg the message
     * @param code the error code
     * @param cause the cause
     * @param info where the error happened (may be null or "")
     */
    public ConfException(String msg, ErrorCode code, Throwable cause,
                         Object info) {
        super(msg, cause);
        this.errorCode = code;
        this.info = info;
    }

    /**
     * Creates an exception with the error code of a number.
     *
     * @param msg the message
     * @param errorCode the number of the error code
     */
    public ConfException(String msg, int errorCode) {
        this(msg, ErrorCode.valueOf(errorCode), null, null);
    }

    /**
     * Creates an exception with the error code of a number and a cause.
     *
     * @param msg the message
     * @param errorCode the number of the error code
     * @param cause the cause
     */
    public ConfException(String msg, int errorCode, Throwable cause) {
        this(msg, ErrorCode.valueOf(errorCode), cause, null);
    }

    /**
     * Returns the error code.
     *
     * @return the error code
     */
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        String s = super.toString() + " (" + errorCode + ")";
        // A null or empty info adds nothing. Otherwise the form is "msg (CODE) [info]".
        if (info != null && !"".equals(info)) {
            s = s + " [" + info + "]";
        }
        return s;
    }

    /**
     * Makes the exception for an error reply.
     *
     * @param r the error reply
     * @return the exception
     */
    public static ConfException mk(ConfResponse r) {
        return mk(r, null);
    }

    /**
     * Makes the exception for an error reply to a request on a path. The
     * message is the reply's error string, or the path when that is empty.
     * A reply with code {@link ErrorCode#ERR_VALIDATION_WARNING} gives a
     * {@link ConfWarningException} whose warnings are the lines of the
     * error string.
     *
     * @param r the error reply
     * @param path the path of the request, or null
     * @return the exception
     */
    public static ConfException mk(ConfResponse r, ConfPath path) {
        ErrorCode code = ErrorCode.valueOf(r.errorCode);
        String msg = r.errorString;
        // The path is used only when the reply has no text. With neither, msg stays null or empty.
        if ((msg == null || msg.isEmpty()) && path != null) {
            msg = path.toString();
        }
        if (code == ErrorCode.ERR_VALIDATION_WARNING) {
            List<String> warnings = new ArrayList<>();
            // Warnings come from the reply text, never from the path fallback. An empty text gives
            // an empty list. "a\nb" gives ["a", "b"], and trailing newlines add no empty entries.
            if (r.errorString != null && !r.errorString.isEmpty()) {
                warnings.addAll(Arrays.asList(r.errorString.split("\n")));
            }
            // The subclass is returned typed as ConfException, so callers must check its type to
            // reach the warnings.
            return new ConfWarningException(msg, code, warnings);
        }
        return new ConfException(msg, code);
    }
}
