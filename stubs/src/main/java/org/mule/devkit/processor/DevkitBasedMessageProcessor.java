/*
 * Stands in for the host runtime so that the project's code runs here.
 */
package org.mule.devkit.processor;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Startable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;
import org.mule.api.transformer.TransformerException;

/**
 * Base of the processors that run one module operation. The module object is the config bean
 * itself or its name in the registry.
 */
public abstract class DevkitBasedMessageProcessor
    implements MessageProcessor, MuleContextAware, Startable
{
    /**
     * The only expression evaluated: it stands for the event's payload.
     */
    private static final String PAYLOAD_EXPRESSION = "#[payload]";

    private final String operationName;
    private MuleContext muleContext;
    private Object moduleObject;

    public DevkitBasedMessageProcessor(String operationName) {
        this.operationName = operationName;
    }

    /**
     * @param moduleObject the config bean, or its name in the registry
     */
    public void setModuleObject(Object moduleObject) {
        this.moduleObject = moduleObject;
    }

    public MuleContext getMuleContext() {
        return muleContext;
    }

    @Override
    public void setMuleContext(MuleContext muleContext) {
        this.muleContext = muleContext;
    }

    /**
     * Looks a module name up now, so that a wrong name fails at start rather than on the first
     * event. Without a MuleContext yet, the lookup waits for findOrCreate.
     */
    @Override
    public void start() throws MuleException {
        if ((moduleObject instanceof String) && (muleContext != null)) {
            moduleObject = lookupModule((String) moduleObject);
        }
    }

    /**
     * Nothing runs between events, so there is nothing to stop.
     */
    public void stop() throws MuleException {
    }

    /**
     * Drops the module object and the MuleContext.
     */
    public void dispose() {
        moduleObject = null;
        muleContext = null;
    }

    /**
     * Runs the operation. A failure other than a MuleException comes back wrapped in one, with
     * the failure as its cause.
     */
    @Override
    public MuleEvent process(MuleEvent event) throws MuleException {
        try {
            return doProcess(event);
        } catch (MuleException e) {
            throw e;
        } catch (Exception e) {
            throw new MuleException("Operation " + operationName + " failed: " + e.getMessage(), e);
        }
    }

    protected abstract MuleEvent doProcess(MuleEvent event) throws Exception;

    /**
     * Finds the module object the operation runs on: the object set, or the object registered
     * under the name set. The class and the auto-create flag are taken for the callers' sake;
     * this host never creates a module, it only finds the configured one.
     *
     * @throws ConfigurationException when no module object is set, or its name is not found
     */
    public Object findOrCreate(Class<?> moduleClass, boolean shouldAutoCreate, MuleEvent event)
        throws IllegalAccessException, InstantiationException, ConfigurationException,
        RegistrationException
    {
        if (moduleObject instanceof String) {
            return lookupModule((String) moduleObject);
        }
        if (moduleObject == null) {
            throw new ConfigurationException("No module object is set for operation "
                + operationName);
        }
        return moduleObject;
    }

    private Object lookupModule(String name) throws ConfigurationException {
        if (muleContext == null) {
            throw new ConfigurationException("No MuleContext to look up module " + name
                + " for operation " + operationName);
        }
        Object found = muleContext.getRegistry().lookupObject(name);
        if (found == null) {
            throw new ConfigurationException("No object named " + name + " in the registry for"
                + " operation " + operationName);
        }
        return found;
    }

    /**
     * Evaluates an argument: "#[payload]" gives the event's payload and any other value is
     * itself.
     *
     * @throws TransformerException when the value is not of the expected type's class
     */
    public Object evaluateAndTransform(MuleContext muleContext, MuleEvent event,
        Type expectedType, String expectedMimeType, Object source)
        throws TransformerException
    {
        Object value = PAYLOAD_EXPRESSION.equals(source) ? event.getMessage().getPayload() : source;
        Type rawType = (expectedType instanceof ParameterizedType)
            ? ((ParameterizedType) expectedType).getRawType() : expectedType;
        if ((value != null) && (rawType instanceof Class) && !((Class<?>) rawType).isPrimitive()
            && !((Class<?>) rawType).isInstance(value))
        {
            throw new TransformerException("Operation " + operationName + " needs a "
                + ((Class<?>) rawType).getName() + ", not a " + value.getClass().getName());
        }
        return value;
    }
}
