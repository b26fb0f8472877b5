package org.mule.devkit.shade.connection.management;

/**
 * Exception signaling that the connection could not be released
 */
public class UnableToReleaseConnectionException extends Exception {


    /**
     * This is the only constructor; the wrapped cause carries the detail.
     */
    public UnableToReleaseConnectionException(Throwable t) {
        super(t);
    }
}
