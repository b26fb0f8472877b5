/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.host;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.api.MuleContext;
import org.mule.api.registry.MuleRegistry;
import org.mule.util.lock.LockFactory;

/**
 * A host held in memory. Its registry starts with the context itself under "_muleContext" and an
 * in-memory object store under "_defaultUserObjectStore".
 */
public class LocalMuleContext implements MuleContext {
    public static final String MULE_CONTEXT_NAME = "_muleContext";
    public static final String DEFAULT_USER_OBJECT_STORE_NAME = "_defaultUserObjectStore";

    private final MuleRegistry registry = new LocalMuleRegistry();
    private final ConcurrentMap<String,Lock> locks = new ConcurrentHashMap<String,Lock>();
    private final LockFactory lockFactory = new LockFactory() {
        @Override
        public Lock createLock(String lockId) {
            return locks.computeIfAbsent(lockId, id -> new ReentrantLock());
        }
    };

    public LocalMuleContext() {
        registry.registerObject(MULE_CONTEXT_NAME, this);
        registry.registerObject(DEFAULT_USER_OBJECT_STORE_NAME,
            new InMemoryObjectStore<Serializable>());
    }

    @Override
    public MuleRegistry getRegistry() {
        return registry;
    }

    /**
     * @return a factory giving one lock per id for the life of this context
     */
    @Override
    public LockFactory getLockFactory() {
        return lockFactory;
    }
}
