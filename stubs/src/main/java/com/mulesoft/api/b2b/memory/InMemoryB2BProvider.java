/*
 * Stands in for the B2B provider so that the project's code runs here.
 */
package com.mulesoft.api.b2b.memory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mulesoft.api.b2b.B2BProvider;
import com.mulesoft.api.b2b.B2BProviderException;
import com.mulesoft.api.b2b.Direction;
import com.mulesoft.api.b2b.config.Config;
import com.mulesoft.api.b2b.config.ConfigType;
import com.mulesoft.api.b2b.config.QueryObject;
import com.mulesoft.api.b2b.factory.Factory;
import com.mulesoft.api.b2b.factory.FactoryResolver;
import com.mulesoft.api.b2b.transmission.Transmission;
import com.mulesoft.api.b2b.transmission.TransmissionContext;
import com.mulesoft.api.b2b.transmission.TransmissionSession;
import com.mulesoft.api.b2b.transmission.TransmissionType;

/**
 * A B2B provider held in memory. Configurations are added with the key values they are found by;
 * values are compared as text (String.valueOf), and a null matches only a null or a missing value.
 */
public class InMemoryB2BProvider implements B2BProvider {
    private final List<StoredConfig> configs = new CopyOnWriteArrayList<StoredConfig>();
    private final List<StoredTransmission> transmissions =
        new CopyOnWriteArrayList<StoredTransmission>();
    private final Map<Class<?>,Factory<?>> factories = new HashMap<Class<?>,Factory<?>>();
    private volatile B2BProviderException failure;

    public InMemoryB2BProvider() {
        factories.put(QueryObject.class, QueryObject::new);
        factories.put(Transmission.class, Transmission::new);
        factories.put(TransmissionContext.class, TransmissionContext::new);
    }

    /**
     * Adds a configuration, found by getConfig for a query that has every one of the key values.
     */
    public void addConfig(ConfigType type, Direction direction, Map<String,String> keys,
        Map<String,? extends Serializable> settings)
    {
        configs.add(new StoredConfig(type, direction, keys, settings));
    }

    /**
     * Makes getConfig and readTransmission throw the exception, until set back to null.
     */
    public void setFailure(B2BProviderException failure) {
        this.failure = failure;
    }

    /**
     * @return the recorded transmissions of the direction and type, in the order written
     */
    public List<Transmission> getTransmissions(Direction direction, TransmissionType type) {
        List<Transmission> found = new ArrayList<Transmission>();
        for (StoredTransmission stored : transmissions) {
            if ((stored.direction == direction) && (stored.type == type)) {
                found.add(stored.transmission);
            }
        }
        return found;
    }

    @Override
    public FactoryResolver getFactoryResolver() {
        return new FactoryResolver() {
            @Override
            @SuppressWarnings("unchecked")
            public <T> Factory<T> getFactory(Class<T> type) {
                Factory<T> factory = (Factory<T>) factories.get(type);
                if (factory == null) {
                    throw new IllegalArgumentException("No factory for " + type.getName());
                }
                return factory;
            }
        };
    }

    /**
     * @return the first configuration added of the type and direction whose every key value
     *     equals the query's value for that key, or null
     */
    @Override
    public Config getConfig(ConfigType type, Direction direction, QueryObject query)
        throws B2BProviderException
    {
        checkFailure();
        for (StoredConfig config : configs) {
            if ((config.type == type) && (config.direction == direction)
                && matches(config.keys, query.getValues(), config.keys.keySet()))
            {
                return config;
            }
        }
        return null;
    }

    /**
     * @return the first transmission written of the direction and type whose values equal every
     *     value of the query, or null
     */
    @Override
    public Transmission readTransmission(Direction direction, TransmissionType type,
        QueryObject query)
        throws B2BProviderException
    {
        checkFailure();
        for (StoredTransmission stored : transmissions) {
            if ((stored.direction == direction) && (stored.type == type)) {
                Map<String,Object> values = new HashMap<String,Object>();
                for (String name : query.getValues().keySet()) {
                    values.put(name, stored.transmission.get(name));
                }
                if (matches(values, query.getValues(), query.getValues().keySet())) {
                    return stored.transmission;
                }
            }
        }
        return null;
    }

    /**
     * Records the transmission. It joins the context's session, or starts a new one when the
     * context has none.
     */
    @Override
    public TransmissionSession writeTransmission(Direction direction, Transmission transmission,
        TransmissionContext context, TransmissionType type)
    {
        TransmissionSession session = context.getTransmissionSession();
        if (session == null) {
            session = new Session();
        }
        transmissions.add(new StoredTransmission(direction, type, transmission));
        return session;
    }

    private void checkFailure() throws B2BProviderException {
        B2BProviderException current = failure;
        if (current != null) {
            throw current;
        }
    }

    /**
     * True when the two maps hold the same text for every name.
     */
    private static boolean matches(Map<String,?> first, Map<String,?> second,
        Iterable<String> names)
    {
        for (String name : names) {
            Object one = first.get(name);
            Object other = second.get(name);
            if ((one == null) ? (other != null)
                : ((other == null) || !String.valueOf(one).equals(String.valueOf(other))))
            {
                return false;
            }
        }
        return true;
    }

    private static class StoredConfig implements Config {
        final ConfigType type;
        final Direction direction;
        final Map<String,String> keys;
        final Map<String,Serializable> settings;

        StoredConfig(ConfigType type, Direction direction, Map<String,String> keys,
            Map<String,? extends Serializable> settings)
        {
            this.type = type;
            this.direction = direction;
            this.keys = new LinkedHashMap<String,String>(keys);
            this.settings = new LinkedHashMap<String,Serializable>(settings);
        }

        @Override
        public Serializable get(String name) {
            return settings.get(name);
        }

        @Override
        public String toString() {
            return type + " " + direction + " config " + keys;
        }
    }

    private static class StoredTransmission {
        final Direction direction;
        final TransmissionType type;
        final Transmission transmission;

        StoredTransmission(Direction direction, TransmissionType type, Transmission transmission) {
            this.direction = direction;
            this.type = type;
            this.transmission = transmission;
        }
    }

    private static class Session implements TransmissionSession {
        private final String id = UUID.randomUUID().toString();

        @Override
        public String toString() {
            return "TransmissionSession " + id;
        }
    }
}
