/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.config;

import java.io.Serializable;

/**
 * The settings agreed with a partner.
 */
public interface Config {

    /**
     * @return the setting's value, or null when it is not set
     */
    Serializable get(String name);
}
