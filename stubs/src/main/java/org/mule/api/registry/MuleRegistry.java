/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.registry;

/**
 * Named objects shared across the host.
 */
public interface MuleRegistry {

    /**
     * @return the object registered under the name, or null
     */
    Object lookupObject(String name);

    /**
     * @return the first registered object of the type, or null
     */
    <T> T lookupObject(Class<T> type);

    /**
     * Registers an object under a name, replacing any object already registered under it.
     */
    void registerObject(String name, Object object);
}
