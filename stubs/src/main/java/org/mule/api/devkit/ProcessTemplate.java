/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.api.devkit;

import org.mule.api.MuleEvent;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;

/**
 * Runs an operation's callback on the module object.
 *
 * @param <P> the operation's result type
 * @param <O> the type of the object the callback runs on
 */
public interface ProcessTemplate<P, O> {

    P execute(ProcessCallback<P, O> callback, MessageProcessor messageProcessor, MuleEvent event)
        throws Exception;
}
