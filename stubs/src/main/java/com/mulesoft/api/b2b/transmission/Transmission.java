/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.transmission;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What is recorded of one transmission: its content and the values that identify it.
 */
public class Transmission {
    private final Map<String,Object> values = new LinkedHashMap<String,Object>();

    public synchronized void put(String name, Object value) {
        values.put(name, value);
    }

    public synchronized Object get(String name) {
        return values.get(name);
    }
}
