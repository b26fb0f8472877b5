/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.config;

import org.mule.api.MuleException;

/**
 * A configuration is missing or wrong.
 */
public class ConfigurationException extends MuleException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
