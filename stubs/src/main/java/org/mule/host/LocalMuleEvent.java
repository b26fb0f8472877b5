/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.host;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;

/**
 * An event held in memory, with a random unique id.
 */
public class LocalMuleEvent implements MuleEvent {
    private final String id = UUID.randomUUID().toString();
    private final MuleMessage message;
    private final Map<String,Object> flowVariables = new HashMap<String,Object>();

    public LocalMuleEvent(MuleMessage message) {
        this.message = message;
    }

    /**
     * An event for a new message with the payload.
     */
    public LocalMuleEvent(Object payload) {
        this(new LocalMuleMessage(payload));
    }

    @Override
    public MuleMessage getMessage() {
        return message;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public synchronized void setFlowVariable(String name, Object value) {
        flowVariables.put(name, value);
    }

    @Override
    public synchronized Object getFlowVariable(String name) {
        return flowVariables.get(name);
    }
}
