package com.ralnetra.navu;

/**
 * Output verbosity options.
 */
enum Verbosity {
    /**
     * Verbosity by prefix
     */
    SHOW_PREFIX,
    
    /**
     * Verbosity by URI
     */
    SHOW_URI,
    
    /**
     * Verbosity by child
     */
    SHOW_CHILD
}
