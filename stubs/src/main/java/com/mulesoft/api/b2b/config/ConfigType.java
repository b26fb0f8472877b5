/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.config;

/**
 * The EDI form a configuration applies to.
 */
public enum ConfigType {
    X12, EDIFACT
}
