package com.ralnetra.proto;

/**
 * An exception that is thrown when the C_JInterface tries to decode the input
 * stream into an Erlang structure but something went wrong. Refer to the
 * {@link java.lang.Throwable#getMessage()} method to retrieve the reason why
 * the exception occurs.
 *
 */
public class ConfEDecodeException extends ConfEException {

    private static final long serialVersionUID = -3997171546315955183L;

    /**
     * Constructs a new erlang decode exception with the specified detail
     * message.
     *
     * @param message
     *            The detail message, saved for later retrieval by the
     *            {@link java.lang.Throwable#getMessage()} method.
     * @param t
     *            the cause.
     */
    public ConfEDecodeException(String message, Throwable t) {
        // Use this form when decoding failed because of another exception, so that exception stays
        // reachable through getCause().
        super(message, t);
    }

    /**
     * Constructs a new erlang decode exception with the specified detail
     * message.
     *
     * @param message
     *            The detail message, saved for later retrieval by the
     *            {@link java.lang.Throwable#getMessage()} method.
     */
    public ConfEDecodeException(String message) {
        // Use this form when the input itself is malformed and there is no underlying exception.
        super(message);
    }
}
