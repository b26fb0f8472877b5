/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api;

/**
 * A connection to an outside system failed.
 */
public class ConnectionException extends MuleException {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }
}
