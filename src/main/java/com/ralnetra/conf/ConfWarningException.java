package com.ralnetra.conf;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception for a request that failed on warnings only (e.g. validation
 * warnings), holding the warning messages.
 */
public class ConfWarningException extends ConfException {

    private static final long serialVersionUID = -5212395071234532687L;

    private final ArrayList<String> warnings;

    /**
     * Creates the exception.
     *
     * @param msg the message
     * @param code the error code
     * @param warnings the warning messages (may be null)
     */
    public ConfWarningException(String msg, ErrorCode code,
                                List<String> warnings) {
        super(msg, code);
        // Copied, so later changes to the caller's list do not show here; null becomes an empty
        // list, so getWarnings never returns null.
        this.warnings = warnings == null ? new ArrayList<>()
            : new ArrayList<>(warnings);
    }

    /**
     * Returns the warning messages.
     *
     * @return the warnings
     */
    public List<String> getWarnings() {
        return warnings;
    }
}
