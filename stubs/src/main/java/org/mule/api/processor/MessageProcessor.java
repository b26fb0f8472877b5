/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.processor;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;

/**
 * One step of a flow: takes an event and returns the event for the next step.
 */
public interface MessageProcessor {

    MuleEvent process(MuleEvent event) throws MuleException;
}
