/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.transmission;

/**
 * The EDI form of a transmission.
 */
public enum TransmissionType {
    X12, EDIFACT
}
