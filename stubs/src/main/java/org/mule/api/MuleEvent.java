/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api;

/**
 * One message passing through a flow, with the flow variables set along the way.
 */
public interface MuleEvent {

    MuleMessage getMessage();

    /**
     * @return an identifier unique to this event
     */
    String getId();

    void setFlowVariable(String name, Object value);

    Object getFlowVariable(String name);
}
