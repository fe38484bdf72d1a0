package com.ralnetra.dp;

import com.ralnetra.conf.ConfNamespace;

/**
 * A callback error with an extended error code and, optionally, an
 * application tag (in a namespace) that the daemon reports with the
 * error.
 */
public class DpCallbackExtendedException extends DpCallbackException {

    private static final long serialVersionUID = -2358817652870437541L;

    /** The resource is in use. */
    public static final int ERRCODE_IN_USE = 0;
    /** The resource is not available. */
    public static final int ERRCODE_RESOURCE_DENIED = 1;
    /** The value is not consistent. */
    public static final int ERRCODE_INCONSISTENT_VALUE = 2;
    /** Access is denied. */
    public static final int ERRCODE_ACCESS_DENIED = 3;
    /** An application error (the default). */
    public static final int ERRCODE_APPLICATION = 4;
    /** An internal application error. */
    public static final int ERRCODE_APPLICATION_INTERNAL = 5;
    /** Data is missing. */
    public static final int ERRCODE_DATA_MISSING = 8;
    /** The operation was interrupted. */
    public static final int ERRCODE_INTERRUPT = 9;

    /**
     * The constructor always overwrites these initial values. A code that matches no ERRCODE_
     * constant is kept as given.
     */
    private int extendedErrorCode = ERRCODE_APPLICATION;
    private ConfNamespace appNS = null;
    private String appTag = null;

    /**
     * @param extendedErrorCode one of the ERRCODE_ constants
     * @param appNS namespace of the application tag
     * @param appTag the application tag
     * @param msg the error message
     */
    public DpCallbackExtendedException(int extendedErrorCode,
                                       ConfNamespace appNS,
                                       String appTag, String msg) {
        // msg goes to the superclass, so getMessage() returns the error message that is reported.
        super(msg);
        this.extendedErrorCode = extendedErrorCode;
        this.appNS = appNS;
        this.appTag = appTag;
    }

    /**
     * @return namespace of the application tag, or null
     */
    public ConfNamespace getAppNS() {
        return appNS;
    }

    /**
     * @return the application tag, or null
     */
    public String getAppTag() {
        return appTag;
    }

    /**
     * @return the extended error code as the daemon names it
     */
    public String getExtendedErrorCodeString() {
        // These strings are the names the daemon uses, so they must not be renamed. Codes 6 and 7
        // have no constant and, like any unknown number, map to "undefined".
        switch (extendedErrorCode) {
        case ERRCODE_IN_USE: return "in_use";
        case ERRCODE_RESOURCE_DENIED: return "resource_denied";
        case ERRCODE_INCONSISTENT_VALUE: return "inconsistent_value";
        case ERRCODE_ACCESS_DENIED: return "access_denied";
        case ERRCODE_APPLICATION: return "application";
        case ERRCODE_APPLICATION_INTERNAL: return "application_internal";
        case ERRCODE_DATA_MISSING: return "data_missing";
        case ERRCODE_INTERRUPT: return "interrupt";
        default: return "undefined";
        }
    }
}
