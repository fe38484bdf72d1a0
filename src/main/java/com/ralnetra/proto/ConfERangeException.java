package com.ralnetra.proto;

/**
 * An exception that is thrown when the C_JInterface tries to decode a Erlang
 * type that is out of the range allowed by the corresponding Java type.
 * Refer to the {@link java.lang.Throwable#getMessage()}
 * method to retrieve the reason why the exception occurs.
 *
 */
public class ConfERangeException extends ConfEException {

    private static final long serialVersionUID = -269947194961425307L;

    /**
     * Constructs a new ConfERangeException with the specified detail message.
     *
     * @param message
     *            The detail message, saved for later retrieval by the
     *            {@link java.lang.Throwable#getMessage()} method.
     * @param t
     *            the cause.
     */
    public ConfERangeException(String message, Throwable t) {
        // Use this form when the range failure was reported by another exception, keeping it
        // reachable through getCause().
        super(message, t);
    }

    /**
     * Constructs a new ConfERangeException with the specified detail message.
     *
     * @param message
     *            The detail message, saved for later retrieval by the
     *            {@link java.lang.Throwable#getMessage()} method.
     */
    public ConfERangeException(String message) {
        // Use this form when a value was checked and found outside the target type's range, as the
        // narrowing methods in ConfELong and ConfEDouble do.
        super(message);
    }
}
