/*
 * Wraps MAAPI failures in a ConfException subtype, with each constructor passing its message,
 * error code or integer, and cause straight to the superclass. The static mk methods turn an error
 * response into an exception: ConfException.mk builds it, then mk rewraps it so callers receive
 * MAAPI types.
 */
package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfWarningException;
import com.ralnetra.conf.ErrorCode;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaapiException extends ConfException {
	
	private static Logger LOGGER = LogManager.getLogger(MaapiException.class);
	
	private static final long serialVersionUID = -2810565846584476381L;

	public MaapiException(String msg) {
        super(msg);
    }
    
    public MaapiException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public MaapiException(String msg, ErrorCode errcode) {
        super(msg, errcode);
    }

    public MaapiException(String msg, ErrorCode errcode, Throwable cause) {
        super(msg, errcode, cause);
    }

    public MaapiException(String msg, int error_integer) {
        super(msg, error_integer);
    }

    public MaapiException(String msg, int error_integer, Throwable cause) {
        super(msg, error_integer, cause);
    }
    
    public static ConfException mk(ConfResponse r) {
    	// Same as the two-argument form, with no path supplied.
    	return mk(r, null);
    }

    public static ConfException mk(ConfResponse r, ConfPath p) {
		ConfException e = ConfException.mk(r, p);
		// Warning results keep their warning list by becoming a MaapiWarningException.
		if (e instanceof ConfWarningException) {
			ConfWarningException w = (ConfWarningException) e;
			return new MaapiWarningException(w.getMessage(), 
				w.getErrorCode(), w.getWarnings());
		} else {
			// Only the message and error code carry over; the intermediate exception is not kept
			// as the cause.
			return new MaapiException(e.getMessage(), e.getErrorCode());
		}
	}
}
