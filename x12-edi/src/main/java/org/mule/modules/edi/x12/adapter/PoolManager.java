/*
 * Declares one accessor that returns a lifecycle-enabled object pool.
 */
package org.mule.modules.edi.x12.adapter;

import org.mule.util.pool.LifecyleEnabledObjectPool;

public interface PoolManager {

    public abstract LifecyleEnabledObjectPool getLifecyleEnabledObjectPool();
}
