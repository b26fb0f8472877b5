/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleMessage;

/**
 * A message held in memory. The payload may be a byte[], a String or an InputStream; a stream is
 * read once, by getPayloadAsBytes, and its bytes then become the payload.
 */
public class LocalMuleMessage implements MuleMessage {
    private Object payload;
    private final Map<String,Object> invocationProperties = new HashMap<String,Object>();
    private final Map<String,Object> inboundProperties = new HashMap<String,Object>();

    public LocalMuleMessage(Object payload) {
        this.payload = payload;
    }

    @Override
    public synchronized Object getPayload() {
        return payload;
    }

    @Override
    public synchronized void setPayload(Object payload) {
        this.payload = payload;
    }

    /**
     * @throws IOException when the stream fails, or the payload is null or of another type
     */
    @Override
    public synchronized byte[] getPayloadAsBytes() throws IOException {
        if (payload instanceof byte[]) {
            return (byte[]) payload;
        } else if (payload instanceof String) {
            return ((String) payload).getBytes(StandardCharsets.UTF_8);
        } else if (payload instanceof InputStream) {
            InputStream in = (InputStream) payload;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try {
                for (int count = in.read(buffer); count >= 0; count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            payload = out.toByteArray();
            return (byte[]) payload;
        }
        throw new IOException("Cannot read a payload of "
            + ((payload == null) ? "null" : "type " + payload.getClass().getName()) + " as bytes");
    }

    @Override
    public synchronized Object getInvocationProperty(String name) {
        return invocationProperties.get(name);
    }

    @Override
    public synchronized void setInvocationProperty(String name, Object value) {
        invocationProperties.put(name, value);
    }

    @Override
    public synchronized Object getInboundProperty(String name) {
        return inboundProperties.get(name);
    }

    /**
     * Sets a property as the source of the message would, such as "originalFilename".
     */
    public synchronized void setInboundProperty(String name, Object value) {
        inboundProperties.put(name, value);
    }
}
