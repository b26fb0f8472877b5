/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.store;

import java.io.Serializable;

/**
 * Values stored under keys.
 *
 * @param <T> the type of the stored values
 */
public interface ObjectStore<T extends Serializable> {

    boolean contains(Serializable key) throws ObjectStoreException;

    /**
     * @throws ObjectStoreException when the key already holds a value
     */
    void store(Serializable key, T value) throws ObjectStoreException;

    /**
     * @throws ObjectStoreException when the key holds no value
     */
    T retrieve(Serializable key) throws ObjectStoreException;

    /**
     * @return the removed value
     * @throws ObjectStoreException when the key holds no value
     */
    T remove(Serializable key) throws ObjectStoreException;
}
