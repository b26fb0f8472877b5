/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b;

/**
 * A B2B provider could not answer.
 */
public class B2BProviderException extends Exception {
    private static final long serialVersionUID = 1L;

    public B2BProviderException(String message) {
        super(message);
    }
}
