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
    private final FailureType failureType;
    private final Throwable failureCause;

    /**
     * A success with the value.
     */
    public DefaultResult(T value) {
        this(value, Status.SUCCESS, null);
    }

    /**
     * A failure status gets the UNSPECIFIED failure type.
     */
    public DefaultResult(T value, Status status, String message) {
        this(value, status, message, (status == Status.FAILURE) ? FailureType.UNSPECIFIED : null,
            null);
    }

    public DefaultResult(T value, Status status, String message, FailureType failureType,
        Throwable failureCause)
    {
        this.value = value;
        this.status = status;
        this.message = message;
        this.failureType = failureType;
        this.failureCause = failureCause;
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
    public FailureType getFailureType() {
        return failureType;
    }

    @Override
    public Throwable getFailureCause() {
        return failureCause;
    }

    @Override
    public String toString() {
        return (status == Status.SUCCESS) ? "SUCCESS: " + value : "FAILURE: " + message;
    }
}
