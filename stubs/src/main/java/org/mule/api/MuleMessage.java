/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api;

import java.io.IOException;

/**
 * A payload with the properties that travel with it: inbound properties set by the source of
 * the message, and invocation properties set while a flow runs.
 */
public interface MuleMessage {

    Object getPayload();

    void setPayload(Object payload);

    /**
     * @return the payload as bytes (a String payload is encoded as UTF-8)
     * @throws IOException when the payload cannot be read as bytes
     */
    byte[] getPayloadAsBytes() throws IOException;

    Object getInvocationProperty(String name);

    void setInvocationProperty(String name, Object value);

    Object getInboundProperty(String name);
}
