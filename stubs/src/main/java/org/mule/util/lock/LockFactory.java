/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.util.lock;

import java.util.concurrent.locks.Lock;

/**
 * Gives locks by id: the same id always gives the same lock, so threads that lock one id exclude
 * each other.
 */
public interface LockFactory {

    Lock createLock(String lockId);
}
