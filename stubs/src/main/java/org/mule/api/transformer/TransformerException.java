/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.transformer;

import org.mule.api.MuleException;

/**
 * A transformer refused or failed a conversion.
 */
public class TransformerException extends MuleException {
    private static final long serialVersionUID = 1L;

    public TransformerException(String message) {
        super(message);
    }
}
