/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b;

/**
 * Whether a message comes from a partner or goes to one.
 */
public enum Direction {
    INBOUND, OUTBOUND
}
