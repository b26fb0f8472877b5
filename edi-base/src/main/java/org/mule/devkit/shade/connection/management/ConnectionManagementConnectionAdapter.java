package org.mule.devkit.shade.connection.management;

import org.mule.api.ConnectionException;

/**
 * Adapts any connection implementation to be managed by the connection strategy.
 */
public interface ConnectionManagementConnectionAdapter<S, K extends ConnectionManagementConnectionKey> {
    /**
     * Opens the connection with the given credentials key and reports failure as
     * ConnectionException.
     */
    public void connect(K key) throws ConnectionException;

    public void disconnect();

    public String connectionId();

    public boolean isConnected();

    S getStrategy();
}
