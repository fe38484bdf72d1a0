/*
 * Adds to the CDB exception an integer extended error code and an optional application namespace
 * and tag. The mk factory logs the failure, has ConfException build an exception from the error
 * response, and wraps its message and error code together with the extended details.
 * getExtendedErrorCodeString turns the integer code into a lowercase name, so callers can report
 * it as text.
 */
package com.ralnetra.cdb;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Exception used by CDB code</p>
 */

public class CdbExtendedException extends CdbException {
    private static Logger LOGGER = LogManager.getLogger(CdbExtendedException.class);
    
    private static final long serialVersionUID = 3967703660724320584L;
    
    /**
     * Codes 0 to 9 are the only values getExtendedErrorCodeString names; any other integer maps to
     * "undefined".
     */
    public static final int ERRCODE_IN_USE = 0;
    public static final int ERRCODE_RESOURCE_DENIED = 1;
    public static final int ERRCODE_INCONSISTENT_VALUE = 2;
    public static final int ERRCODE_ACCESS_DENIED = 3;
    public static final int ERRCODE_APPLICATION = 4;
    public static final int ERRCODE_APPLICATION_INTERNAL = 5;
    /**
     * These two are protected, so outside code cannot refer to them by name, yet
     * getExtendedErrorCodeString still maps 6 and 7 to their names.
     */
    protected static final int ERRCODE_PROTO_USAGE = 6;
    protected static final int ERRCODE_INTERNAL = 7;

    /** Data missing
     */
    public static final int ERRCODE_DATA_MISSING = 8;
    /** Operation interrupted
     */
    public static final int ERRCODE_INTERRUPT = 9;
 
    /**
     * Public and mutable; every constructor assigns it from its first argument.
     */
    public int extendedErrorCode = ERRCODE_APPLICATION;
    /**
     * appNS and appTag stay null when the constructor that takes only a code and a message is
     * used.
     */
    private ConfNamespace appNS = null;
    private String appTag = null;

    public CdbExtendedException(int extendedErrorCode, String msg) {
        super(msg);
        this.extendedErrorCode = extendedErrorCode;
    }
    
    public CdbExtendedException(int extendedErrorCode, 
                                ConfNamespace appNS,
                                String appTag, String msg) {
        super(msg);
        this.extendedErrorCode = extendedErrorCode;
        this.appNS = appNS;
        this.appTag = appTag;
    }

    public CdbExtendedException(int extendedErrorCode, 
                                ConfNamespace appNS, 
                                String appTag,
                                ConfException ex) {
        // Only the message and error code of ex are copied; ex itself is not attached as the
        // cause.
        super(ex.getMessage(), ex.getErrorCode());
        this.extendedErrorCode = extendedErrorCode;
        this.appNS = appNS;
        this.appTag = appTag;
    }
 
    public static ConfException mk(int extendedErrorCode, 
                                   ConfNamespace appNS, 
                                   String appTag,
                                   ConfResponse r) {
        // The log line is written before the exception is built, so each mk call logs once at
        // error level even if the caller later discards the result.
        LOGGER.error("ExtendedErrorCode:" + extendedErrorCode + ",namespace:" + 
                     appNS + ",appTag:" + appTag + ",error:" + r.errorString);
        ConfException e = ConfException.mk(r);
        return new CdbExtendedException(extendedErrorCode, 
                                        appNS,
                                        appTag,
                                        e);
    }
    
    public ConfNamespace getAppNS() {
        return this.appNS;
    }
    
    public String getAppTag() {
        return this.appTag;
    }

    /**
     * Maps the current code with a switch; for example, 2 gives "inconsistent_value", 9 gives
     * "interrupt", and 12 or -1 falls to the default and gives "undefined". Each call returns a
     * new String instance.
     */
    public String getExtendedErrorCodeString() {
        String msg = null;
        switch(extendedErrorCode) {
        case ERRCODE_IN_USE:
            msg = new String("in_use");
            break;
        case ERRCODE_RESOURCE_DENIED:
            msg = new String("resource_denied");
            break;
        case ERRCODE_INCONSISTENT_VALUE:
            msg = new String("inconsistent_value");
            break;
        case ERRCODE_ACCESS_DENIED:
            msg = new String("access_denied");
            break;
        case ERRCODE_APPLICATION:
            msg = new String("application");
            break;
        case ERRCODE_APPLICATION_INTERNAL:
            msg = new String("application_internal");
            break;
        case ERRCODE_PROTO_USAGE:
            msg = new String("proto_usage");
            break;
        case ERRCODE_INTERNAL:
            msg = new String("internal");
            break;
        case ERRCODE_DATA_MISSING:
            msg = new String("data_missing");
            break;
        case ERRCODE_INTERRUPT:
            msg = new String("interrupt");
            break;
        default:
            msg = new String("undefined");
        }
        return msg;
    }
}
