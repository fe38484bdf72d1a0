/*
 * Signals CDB failures as a ConfException subtype. Its constructors pass the message, error code
 * and cause straight to the parent. The mk factories turn an error ConfResponse into a
 * CdbException by having ConfException build an exception from the response first, then copying
 * that exception's message and error code.
 */
package com.ralnetra.cdb;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ErrorCode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Exception used by CDB code</p>
 */


public class CdbException extends ConfException {
    private static Logger LOGGER = LogManager.getLogger(CdbException.class);
    
    private static final long serialVersionUID = -1463438693596440980L;
    
    public CdbException(String msg)
    {
        super(msg);
    }
    
    public CdbException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
    
    public CdbException(String msg, ErrorCode code, Throwable cause)
    {
        super(msg,code,cause);
    }
    
    public CdbException(String msg, ErrorCode code)
    {
        super(msg,code);
    }
    
    public CdbException(Throwable t)
    {
        super(t);
    }
    
    public CdbException(String msg, int codeInteger) {
        super(msg,codeInteger);
    }
    
    public CdbException(String msg, int codeInteger, Throwable cause) {
        super(msg,codeInteger,cause);
    }
 
    /**
     * Delegates to the two-argument form with a null path.
     */
    public static ConfException mk(ConfResponse r) {
        return mk(r,(ConfPath) null) ;
    }
 
    public static ConfException mk(ConfResponse r, ConfPath path) {
        // The intermediate ConfException is used only for its message and error code; it is not
        // kept as the cause of the returned exception.
        ConfException e = ConfException.mk(r);
        return new CdbException(e.getMessage(), e.getErrorCode());
    }
        
}
