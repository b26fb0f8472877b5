package org.mule.devkit.shade.connection.management;

/**
 * Adapts the connector to be used by the connection strategy
 */
public interface ConnectionManagementConnectorAdapter {

}
