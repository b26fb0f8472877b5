/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.transmission;

/**
 * Ties together the transmissions of one exchange, such as a message and its acknowledgment.
 */
public interface TransmissionSession {
}
