/*
 * Runs the X12 EDI module's write operation inside a flow and describes its metadata. Setters
 * store each configured argument raw; for every event, doProcess evaluates and converts them,
 * finds the module object, and runs X12EdiModule.write through the module's process template. The
 * result becomes the message payload. Input metadata comes from the connector under a fixed key
 * for the write operation, while output metadata always describes OutputHandler. Metadata problems
 * come back as FAILURE results rather than as thrown exceptions.
 */
package org.mule.modules.edi.x12.processors;

import java.util.List;

import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.devkit.ProcessAdapter;
import org.mule.api.devkit.ProcessTemplate;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;
import org.mule.api.transport.OutputHandler;
import org.mule.common.DefaultResult;
import org.mule.common.FailureType;
import org.mule.common.Result;
import org.mule.common.metadata.ConnectorMetaDataEnabled;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.DefaultPojoMetaDataModel;
import org.mule.common.metadata.DefaultSimpleMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.OperationMetaDataEnabled;
import org.mule.common.metadata.datatype.DataType;
import org.mule.common.metadata.datatype.DataTypeFactory;
import org.mule.common.metadata.key.property.TypeDescribingProperty;
import org.mule.devkit.processor.DevkitBasedMessageProcessor;
import org.mule.modules.edi.x12.X12EdiModule;
import org.mule.security.oauth.callback.ProcessCallback;

public class WriteMessageProcessor extends DevkitBasedMessageProcessor implements MessageProcessor, OperationMetaDataEnabled
{

    /**
     * Each argument has two fields: an Object holding the configured value, which may be an
     * expression, and a matching _...Type field. The _...Type field is never assigned; doProcess
     * reads its declared generic type by reflection as the conversion target. Renaming either
     * field of a pair breaks doProcess at run time, not at compile time.
     */
    protected Object map;
    protected java.util.Map<String,Object> _mapType;
    protected Object interIdQualSelf;
    protected String _interIdQualSelfType;
    protected Object interIdSelf;
    protected String _interIdSelfType;
    protected Object grpIdSelf;
    protected String _grpIdSelfType;
    protected Object interIdQualPartner;
    protected String _interIdQualPartnerType;
    protected Object interIdPartner;
    protected String _interIdPartnerType;
    protected Object grpIdPartner;
    protected String _grpIdPartnerType;
    protected Object event;
    protected org.mule.api.MuleEvent _eventType;

    public WriteMessageProcessor(String operationName) {
        super(operationName);
    }

    public void initialise()
        throws InitialisationException
    {
    }

    @Override
    public void start()
        throws MuleException
    {
        super.start();
    }

    @Override
    public void stop()
        throws MuleException
    {
        super.stop();
    }

    @Override
    public void dispose() {
        super.dispose();
    }

    /**
     * The setters store values without checking or converting them. Conversion happens again on
     * every event in doProcess, so one configured expression can yield different values per
     * message.
     */
    public void setGrpIdSelf(Object value) {
        this.grpIdSelf = value;
    }

    public void setInterIdQualPartner(Object value) {
        this.interIdQualPartner = value;
    }

    public void setEvent(Object value) {
        this.event = value;
    }

    public void setMap(Object value) {
        this.map = value;
    }

    public void setInterIdQualSelf(Object value) {
        this.interIdQualSelf = value;
    }

    public void setGrpIdPartner(Object value) {
        this.grpIdPartner = value;
    }

    public void setInterIdPartner(Object value) {
        this.interIdPartner = value;
    }

    public void setInterIdSelf(Object value) {
        this.interIdSelf = value;
    }

    /**
     * Converts all seven arguments before the template runs, so a bad value fails the event before
     * write is called.
     */
    @Override
    public org.mule.api.MuleEvent doProcess(org.mule.api.MuleEvent event)
        throws Exception
    {
        Object moduleObject = null;
        try {
            // The lookup result must be a ProcessAdapter, because it is cast to one below.
            moduleObject = findOrCreate( null, false, event );
            // evaluateAndTransform resolves the raw value against this event and converts it to
            // the generic type of the named field. For map, the target is Map<String,Object>
            // because that is how _mapType is declared. A missing field name throws
            // NoSuchFieldException from getDeclaredField.
            java.util.Map<String,Object> _transformedMap = ((java.util.Map<String,Object> ) evaluateAndTransform(getMuleContext(), event, WriteMessageProcessor.class.getDeclaredField("_mapType").getGenericType(), null, map));
            String _transformedInterIdQualSelf = ((String ) evaluateAndTransform(getMuleContext(), event, WriteMessageProcessor.class.getDeclaredField("_interIdQualSelfType").getGenericType(), null, interIdQualSelf));
            String _transformedInterIdSelf = ((String ) evaluateAndTransform(getMuleContext(), event, WriteMessageProcessor.class.getDeclaredField("_interIdSelfType").getGenericType(), null, interIdSelf));
            String _transformedGrpIdSelf = ((String ) evaluateAndTransform(getMuleContext(), event, WriteMessageProcessor.class.getDeclaredField("_grpIdSelfType").getGenericType(), null, grpIdSelf));
            String _transformedInterIdQualPartner = ((String ) evaluateAndTransform(getMuleContext(), event, WriteMessageProcessor.class.getDeclaredField("_interIdQualPartnerType").getGenericType(), null, interIdQualPartner));
            String _transformedInterIdPartner = ((String ) evaluateAndTransform(getMuleContext(), event, WriteMessageProcessor.class.getDeclaredField("_interIdPartnerType").getGenericType(), null, interIdPartner));
            String _transformedGrpIdPartner = ((String ) evaluateAndTransform(getMuleContext(), event, WriteMessageProcessor.class.getDeclaredField("_grpIdPartnerType").getGenericType(), null, grpIdPartner));
            // A module object that isn't a ProcessAdapter fails here with ClassCastException.
            ProcessTemplate<Object, Object> processTemplate = ((ProcessAdapter<Object> ) moduleObject).getProcessTemplate();
            // The template receives the callback, this processor and the event, and it supplies
            // the object that process casts to X12EdiModule.
            Object resultPayload = processTemplate.execute(new ProcessCallback<Object,Object>() {


                @Override
                public List<Class<? extends Exception>> getManagedExceptions() {
                    return null;
                }

                public boolean isProtected() {
                    return false;
                }

                @Override
                public Object process(Object object)
                    throws Exception
                {
                    // The converted values are effectively-final locals captured by this anonymous
                    // class. event here is doProcess's parameter, not the field of the same name.
                    return ((X12EdiModule) object).write(_transformedMap, _transformedInterIdQualSelf, _transformedInterIdSelf, _transformedGrpIdSelf, _transformedInterIdQualPartner, _transformedInterIdPartner, _transformedGrpIdPartner, event);
                }

            }
            , this, event);
            // The same event is changed in place and returned, so its write result replaces the
            // previous payload.
            event.getMessage().setPayload(resultPayload);
            return event;
        } catch (Exception e) {
            throw e;
        } 
    }

    /**
     * Asks the connector for metadata under the key "OutMessage" in category "X12EdiMetaData",
     * tagged as INPUT for "write". A FAILURE result is passed back as it is. On success, only the
     * payload is kept and wrapped in a new DefaultMetaData.
     */
    @Override
    public Result<MetaData> getInputMetaData() {
        DefaultMetaDataKey metaDataKey = new DefaultMetaDataKey("OutMessage", null);
        metaDataKey.setCategory("X12EdiMetaData");
        metaDataKey.addProperty(new TypeDescribingProperty(TypeDescribingProperty.TypeScope.INPUT, "write"));
        Result<MetaData> genericMetaData = getGenericMetaData(metaDataKey);
        if (Result.Status.FAILURE.equals(genericMetaData.getStatus())) {
            return genericMetaData;
        }
        return new DefaultResult<MetaData>(new DefaultMetaData(genericMetaData.get().getPayload()));
    }

    /**
     * The input metadata is ignored, so the output is always described as OutputHandler, whatever
     * the input looks like.
     */
    @Override
    public Result<MetaData> getOutputMetaData(MetaData inputMetadata) {
        return new DefaultResult<MetaData>(new DefaultMetaData(getPojoOrSimpleModel(OutputHandler.class)));
    }

    /**
     * If DataTypeFactory classifies the class as POJO, the result is a POJO model built from the
     * class; any other data type gets a simple model of that type.
     */
    private MetaDataModel getPojoOrSimpleModel(Class clazz) {
        DataType dataType = DataTypeFactory.getInstance().getDataType(clazz);
        if (DataType.POJO.equals(dataType)) {
            return new DefaultPojoMetaDataModel(clazz);
        } else {
            return new DefaultSimpleMetaDataModel(dataType);
        }
    }

    /**
     * Calls findOrCreate with a null event, because metadata is requested outside any message.
     * Every Exception subclass is caught and becomes a FAILURE result, so callers only need to
     * check the status.
     */
    public Result<MetaData> getGenericMetaData(MetaDataKey metaDataKey) {
        try {
            ConnectorMetaDataEnabled connector = (ConnectorMetaDataEnabled) findOrCreate( null, false, null );
            try {
                Result<MetaData> metadata = connector.getMetaData(metaDataKey);
                // A failed lookup and a successful lookup with a null result both end as FAILURE.
                // The null case gets its own message so the two can be told apart.
                if (Result.Status.FAILURE.equals(metadata.getStatus())) {
                    return metadata;
                }
                if (metadata.get() != null) {
                    return metadata;
                } else {
                    return new DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error processing metadata at X12EdiModule at write retrieving was successful but result is null");
                }
            } catch (Exception e) {
                return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
            } 
        } catch (ClassCastException cast) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, "There was an error getting metadata, there was no connection manager available. Maybe you're trying to use metadata from an Oauth connector");
        } catch (ConfigurationException e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (RegistrationException e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (IllegalAccessException e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (InstantiationException e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        } catch (Exception e) {
            return new DefaultResult<MetaData>(null, Result.Status.FAILURE, e.getMessage(), FailureType.UNSPECIFIED, e);
        }
    }

}
