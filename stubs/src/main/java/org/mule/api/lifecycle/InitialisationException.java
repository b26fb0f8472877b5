/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

/**
 * An object could not be initialised.
 */
public class InitialisationException extends MuleException {
    private static final long serialVersionUID = 1L;

    public InitialisationException(String message) {
        super(message);
    }
}
