/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api;

import org.mule.api.registry.MuleRegistry;
import org.mule.util.lock.LockFactory;

/**
 * The running host: its registry of named objects and its locks.
 */
public interface MuleContext {

    MuleRegistry getRegistry();

    LockFactory getLockFactory();
}
