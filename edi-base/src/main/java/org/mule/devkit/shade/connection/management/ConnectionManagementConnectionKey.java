package org.mule.devkit.shade.connection.management;

/**
 * Marker interface to identify credentials of a connection.
 */
public interface ConnectionManagementConnectionKey {

}
