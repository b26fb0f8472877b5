/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.store;

import org.mule.api.MuleException;

/**
 * An object store refused an operation.
 */
public class ObjectStoreException extends MuleException {
    private static final long serialVersionUID = 1L;

    public ObjectStoreException(String message) {
        super(message);
    }
}
