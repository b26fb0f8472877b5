/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.host;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreException;

/**
 * An object store held in memory. Null keys and values are refused.
 *
 * @param <T> the type of the stored values
 */
public class InMemoryObjectStore<T extends Serializable> implements ObjectStore<T> {
    private final ConcurrentMap<Serializable,T> values = new ConcurrentHashMap<Serializable,T>();

    @Override
    public boolean contains(Serializable key) throws ObjectStoreException {
        return values.containsKey(checkKey(key));
    }

    @Override
    public void store(Serializable key, T value) throws ObjectStoreException {
        if (value == null) {
            throw new ObjectStoreException("Cannot store a null value under " + key);
        }
        // A taken key gives a plain ObjectStoreException in this stub, unlike Mule, which throws
        // the subclass ObjectAlreadyExistsException.
        if (values.putIfAbsent(checkKey(key), value) != null) {
            throw new ObjectStoreException("Key " + key + " already holds a value");
        }
    }

    @Override
    public T retrieve(Serializable key) throws ObjectStoreException {
        T value = values.get(checkKey(key));
        // A missing key also gives a plain ObjectStoreException here, where Mule throws
        // ObjectDoesNotExistException.
        if (value == null) {
            throw new ObjectStoreException("No value under key " + key);
        }
        return value;
    }

    @Override
    public T remove(Serializable key) throws ObjectStoreException {
        T value = values.remove(checkKey(key));
        if (value == null) {
            throw new ObjectStoreException("No value under key " + key);
        }
        return value;
    }

    private static Serializable checkKey(Serializable key) throws ObjectStoreException {
        if (key == null) {
            throw new ObjectStoreException("An object store key cannot be null");
        }
        return key;
    }
}
