/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.config;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values a configuration or a transmission is looked up by.
 */
public class QueryObject {
    private final Map<String,Serializable> values = new LinkedHashMap<String,Serializable>();

    public void put(String name, Serializable value) {
        values.put(name, value);
    }

    /**
     * @return the values by name, in the order they were put
     */
    public Map<String,Serializable> getValues() {
        return Collections.unmodifiableMap(values);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
