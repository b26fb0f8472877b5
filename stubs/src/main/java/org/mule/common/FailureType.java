/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.common;

/**
 * Kinds of failure a result can report.
 */
public enum FailureType {
    UNSPECIFIED
}
