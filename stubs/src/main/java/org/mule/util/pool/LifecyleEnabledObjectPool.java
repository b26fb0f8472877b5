/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.util.pool;

/**
 * Marks a pool of objects that follow the host's lifecycle.
 */
public interface LifecyleEnabledObjectPool {
}
