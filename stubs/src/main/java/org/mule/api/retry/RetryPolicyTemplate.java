/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.retry;

/**
 * Marks a policy for retrying a failed connection.
 */
public interface RetryPolicyTemplate {
}
