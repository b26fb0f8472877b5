/*
 * Declares a single accessor for a lifecycle-enabled object pool.
 */
package org.mule.modules.edi.edifact.adapter;

import org.mule.util.pool.LifecyleEnabledObjectPool;

public interface PoolManager
{

    LifecyleEnabledObjectPool getLifecyleEnabledObjectPool();

}
