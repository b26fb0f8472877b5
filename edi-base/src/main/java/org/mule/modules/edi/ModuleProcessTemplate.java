package org.mule.modules.edi;

import org.mule.api.MuleEvent;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.security.oauth.callback.ProcessCallback;

/**
 * Runs an operation's callback on the module that the template was made for.
 */
public class ModuleProcessTemplate<P, O> implements ProcessTemplate<P, O> {

    private final O module;

    public ModuleProcessTemplate(O module) {
        this.module = module;
    }

    @Override
    public P execute(ProcessCallback<P, O> callback, MessageProcessor messageProcessor, MuleEvent event) throws Exception {
        return callback.process(module);
    }
}
