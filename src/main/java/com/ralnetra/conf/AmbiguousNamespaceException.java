package com.ralnetra.conf;

/**
 * Thrown when a name or prefix matches more than one namespace.
 */
public class AmbiguousNamespaceException extends RuntimeException {

    /**
     * Keep this fixed, or instances serialized earlier can no longer be read.
     */
    private static final long serialVersionUID = -1826537762911420389L;

    /**
     * Creates the exception.
     *
     * @param msg the message
     */
    public AmbiguousNamespaceException(String msg) {
        super(msg);
    }
}
