package com.ralnetra.proto;

/**
 * A root class for all Erlang exceptions. The methods throwing this exception
 * or one of its subclasses are C_JInterface methods translating a Erlang
 * structure into a Java representation. Contains information what went wrong
 * and where it occured.
 *
 */
public abstract class ConfEException extends Exception {

    private static final long serialVersionUID = -2218676804819801655L;

    /**
     * Constructs a erlang exception with a specified cause.
     *
     * @param t
     *            The cause of the exception.
     */
    public ConfEException(Throwable t) {
        // The message defaults to the cause's toString(), as Exception(Throwable) does, so a
        // wrapped exception still has a readable message.
        super(t);
    }

    /**
     * Constructs a new erlang exception with the specified detail message.
     *
     * @param message
     *            The detail message, saved for later retrieval by the
     *            {@link java.lang.Throwable#getMessage()} method.
     * @param t
     *            The cause of the exception, also saved for later retrieval,
     *            refer too {@link java.lang.Throwable#getCause()}.
     */
    public ConfEException(String message, Throwable t) {
        // Callers can catch this abstract root to handle both decode and range failures from this
        // package in one place.
        super(message, t);
    }

    /**
     * Constructs a new erlang exception with the specified detail message.
     *
     * @param message
     *            The detail message, saved for later retrival by the
     *            {@link java.lang.Throwable#getMessage()} method.
     */
    public ConfEException(String message) {
        super(message);
    }
}
