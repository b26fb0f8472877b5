package org.mule.devkit.shade.connection.management;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.retry.RetryPolicyTemplate;

/**
 * The contract of the Strategy is defined by this interface alone. The implementation given here is just one example. Users are allowed
 * to find any way of implementing this interface.
 * <p/>
 * <p/>
 * The interface uses several type parameters, which are the concrete classes that the processes uses.
 *
 * @param <Key>     the {@link ConnectionManagementConnectionKey} object that represents the credentials of the connection. Most of the times
 *                  will be the username and password, but may differ from case to case.
 * @param <Adapter> the {@link ConnectionManagementConnectorAdapter} type that the strategy manages for you.
 */
public interface ConnectionManagementConnectionManager<Key extends ConnectionManagementConnectionKey, Adapter extends ConnectionManagementConnectorAdapter, Strategy> {

    /**
     * Every time a message is to be processed, it is only through this method that a connection can be obtained. The actual implementation
     * to use may differ at will.
     *
     * @param key the key object that will be used by the strategy to return a connection
     * @return a connection as described by the given key
     * @throws Exception if the connection could not be adquired.
     */
    Adapter acquireConnection(Key key) throws Exception;

    /**
     * If this strategy does connection pooling or somehow else differentiates between returning the connection into pool vs.
     * killing it, then implement this method in so that it returns connections to the pool. If the strategy doesn't require
     * 'going back in the pool', then simply obtain a new connection and disconnect the one passed into this method.
     * <p/>
     *
     * @param key        the key object identifying the credentials associated to the connection
     * @param connection the connection to be released.
     * @throws Exception if any error is produced
     */
    void releaseConnection(Key key, Adapter connection) throws Exception;

    /**
     * Destroys the given connection instead of returning it to the pool. Implementing this method is important to avoid resource leak
     * when dealing with non-reliable protocols.
     * <p/>
     * Called whenever an error or any other incident signals that the given connection should not be returned to the pool.
     *
     * @param key        the key object identifying the credentials associated to the connection
     * @param connection the connection to be destroyed
     * @throws Exception when the connection cannot be effectively destroyed
     */
    void destroyConnection(Key key, Adapter connection) throws Exception;

    /**
     * This key comes from configuration. A null from getEvaluatedConnectionKey falls back to these
     * credentials.
     */
    Key getDefaultConnectionKey();

    /**
     * Create a {@link ConnectionManagementConnectionKey } object taking into consideration the event passed as parameter.
     * The result depends on the implementation, but for instance do note that you could evaluate the actual username and password at
     * any time. Returning null from this object will be interpreted as falling back into the configured credentials.
     *
     * @return a {@link ConnectionManagementConnectionKey } object to be used to obtain and release the connection
     */
    Key getEvaluatedConnectionKey(MuleEvent event) throws Exception;

    /**
     * Retry policy applied by the strategy when connecting.
     */
    RetryPolicyTemplate getRetryPolicyTemplate();

    /**
     * Key for one processor and event. It may throw while credentials are evaluated against the
     * event.
     */
    Key getConnectionKey(MessageProcessor source, MuleEvent event) throws Exception;

    /**
     * Creates an adapter that is not yet connected.
     */
    ConnectionManagementConnectionAdapter newConnection();

    MuleContext getMuleContext();

    /**
     * Wraps a connection adapter that is typed to this manager's Strategy and Key, so it can be
     * handed out as a connector.
     */
    ConnectionManagementConnectorAdapter newConnector(ConnectionManagementConnectionAdapter<Strategy, Key> connectionAdapter);

    /**
     * Goes the opposite way to newConnector, returning the connection adapter behind a connector.
     */
    ConnectionManagementConnectionAdapter getConnectionAdapter(ConnectionManagementConnectorAdapter connection);
}
