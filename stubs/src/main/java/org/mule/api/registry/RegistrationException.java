/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.registry;

import org.mule.api.MuleException;

/**
 * An object could not be registered or found in the registry.
 */
public class RegistrationException extends MuleException {
    private static final long serialVersionUID = 1L;

    public RegistrationException(String message) {
        super(message);
    }
}
