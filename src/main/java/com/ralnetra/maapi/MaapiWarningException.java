package com.ralnetra.maapi;

import com.ralnetra.conf.ConfWarningException;
import com.ralnetra.conf.ErrorCode;

import java.util.List;

/**
 * A MAAPI request that failed on warnings only (e.g. validation warnings
 * on apply); getWarnings() holds the warning messages.
 */
public class MaapiWarningException extends ConfWarningException {

    /**
     * Changing this value stops instances serialized under the old value from deserializing.
     */
    private static final long serialVersionUID = 4307851125375520913L;

    /**
     * Creates the exception.
     *
     * @param msg the message
     * @param code the error code
     * @param warnings the warning messages
     */
    public MaapiWarningException(String msg, ErrorCode code,
                                 List<String> warnings) {
        // The warnings list is handed to ConfWarningException, which getWarnings() reads.
        super(msg, code, warnings);
    }
}
