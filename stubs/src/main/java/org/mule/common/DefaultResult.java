/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common;

/**
 * A result holding its parts as given.
 *
 * @param <T> the type of the value
 */
public class DefaultResult<T> implements Result<T> {
    private final T value;
    private final Status status;
    private final String message;

    /**
     * A success with the value.
     */
    public DefaultResult(T value) {
        this(value, Status.SUCCESS, null);
    }

    public DefaultResult(T value, Status status, String message) {
        this.value = value;
        this.status = status;
        this.message = message;
    }

    /**
     * The failure type and cause are not kept: nothing here asks for them.
     */
    public DefaultResult(T value, Status status, String message, FailureType failureType,
        Throwable failureCause)
    {
        this(value, status, message);
    }

    @Override
    public T get() {
        return value;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return (status == Status.SUCCESS) ? "SUCCESS: " + value : "FAILURE: " + message;
    }
}
