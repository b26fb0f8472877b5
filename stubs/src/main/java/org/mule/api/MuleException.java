/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api;

/**
 * Checked failure of the host runtime. The subclasses name the part that failed.
 */
public class MuleException extends Exception {
    private static final long serialVersionUID = 1L;

    public MuleException(String message) {
        super(message);
    }

    public MuleException(String message, Throwable cause) {
        super(message, cause);
    }
}
