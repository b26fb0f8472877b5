package org.mule.modules.edi;

import java.util.Map;

/**
 * Value lookups shared by the envelope handlers, over the maps of envelope segment values keyed
 * by element name.
 */
public abstract class BaseEnvelopeHandler {

    /**
     * Text of a value that must be present. A missing value throws IllegalArgumentException naming
     * the key.
     */
    protected String requiredString(String key, Map<String, Object> map) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException("Missing required value " + key);
        }
        return value.toString();
    }

    /**
     * Text of a value, or null when it is absent.
     */
    protected String optionalString(String key, Map<String, Object> map) {
        Object value = map.get(key);
        return (value == null) ? null : value.toString();
    }

    /**
     * Whole number of a value that must be present, given as a number or as digits.
     */
    protected int requiredInt(String key, Map<String, Object> map) {
        Object value = map.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(requiredString(key, map).trim());
    }

    /**
     * True when nothing is configured, or when the map's value under the key equals the configured
     * one.
     */
    protected boolean verifySetting(String configured, String key, Map<String, Object> map) {
        return (configured == null) || configured.equals(optionalString(key, map));
    }
}
