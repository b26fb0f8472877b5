package org.mule.devkit.shade.connection.management;

/**
 * Exception signaling that the connection could not be obtained
 */
public class UnableToAcquireConnectionException extends Exception {

    /**
     * Creates a new exception
     */
    public UnableToAcquireConnectionException() {
    }

    /**
     * Creates a new exception with a message
     *
     * @param message the exception message
     */
    public UnableToAcquireConnectionException(String message) {
        super(message);
    }

    /**
     * Creates a new exception
     *
     * @param t the cause
     */
    public UnableToAcquireConnectionException(Throwable t) {
        // The failure is kept as the cause, so its stack trace travels with this exception.
        super(t);
    }
}
