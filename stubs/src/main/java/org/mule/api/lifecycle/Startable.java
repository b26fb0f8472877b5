/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

/**
 * An object started once it is configured and registered.
 */
public interface Startable {

    void start() throws MuleException;
}
