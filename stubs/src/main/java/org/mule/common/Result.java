/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common;

/**
 * The outcome of a metadata request: a value, or a failure with its message.
 *
 * @param <T> the type of the value
 */
public interface Result<T> {

    enum Status {
        SUCCESS, FAILURE
    }

    T get();

    Status getStatus();

    String getMessage();
}
