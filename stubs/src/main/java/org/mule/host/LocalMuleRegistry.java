/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.host;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.api.registry.MuleRegistry;

/**
 * Named objects held in memory, in the order they were first registered.
 */
public class LocalMuleRegistry implements MuleRegistry {
    private final Map<String,Object> objects = new LinkedHashMap<String,Object>();

    @Override
    public synchronized Object lookupObject(String name) {
        return objects.get(name);
    }

    @Override
    public synchronized <T> T lookupObject(Class<T> type) {
        for (Object object : objects.values()) {
            if (type.isInstance(object)) {
                return type.cast(object);
            }
        }
        return null;
    }

    /**
     * @throws IllegalArgumentException when the name or the object is null
     */
    @Override
    public synchronized void registerObject(String name, Object object) {
        if ((name == null) || (object == null)) {
            throw new IllegalArgumentException("Cannot register " + object + " under " + name);
        }
        objects.put(name, object);
    }
}
