package org.mule.modules.edi.edifact;

import com.lanteren.df.edi.lexical.LexicalException;
import com.lanteren.df.edi.schema.EdiSchema;
import com.lanteren.df.edi.schema.EdifactAcknowledgment;
import com.lanteren.df.edi.schema.EdifactInterchangeException;
import com.lanteren.df.edi.schema.EdifactParserConfig;
import com.lanteren.df.edi.schema.EdifactSchemaDefs;
import com.lanteren.df.edi.schema.EdifactStructureConfig;
import com.mulesoft.api.b2b.B2BProvider;
import com.mulesoft.api.b2b.Direction;
import com.mulesoft.api.b2b.config.Config;
import com.mulesoft.api.b2b.config.QueryObject;
import com.mulesoft.api.b2b.factory.Factory;

import java.util.HashSet;
import java.util.Map;

/**
 * Envelope handler that takes its validation settings from the B2B provider's INBOUND EDIFACT
 * config of the interchange's parties, instead of from the module settings.
 */
class B2BProviderEnvelopeHandler extends DirectEnvelopeHandler
{
    private Factory<QueryObject> queryObjectFactory;

    /**
     * Config of the current interchange, found by handleUnb.
     */
    private Config config;

    public B2BProviderEnvelopeHandler(B2BProvider b2bProvider, EdifactEdiModule module)
    {
        super(module);
        queryObjectFactory = b2bProvider.getFactoryResolver().getFactory(QueryObject.class);
    }

    @Override
    public Object handleUnb(Map<String, Object> map) throws LexicalException
    {
        // Module settings take precedence, UNB values fill in any that are not set.
        QueryObject query = queryObjectFactory.create();
        query.put("interchangeReceiverId", setting(ediModule.getInterchangeIdSelf(), EdifactSchemaDefs.interHeadRecipientIdentKey(), map));
        query.put("interchangeReceiverIdQualifier", setting(ediModule.getInterchangeIdQualifierSelf(), EdifactSchemaDefs.interHeadRecipientQualKey(), map));
        query.put("applicationReceiverId", ediModule.getGroupIdSelf());
        query.put("applicationReceiverIdQualifier", ediModule.getGroupIdQualifierSelf());
        query.put("interchangeSenderId", setting(ediModule.getInterchangeIdPartner(), EdifactSchemaDefs.interHeadSenderIdentKey(), map));
        query.put("interchangeSenderIdQualifier", setting(ediModule.getInterchangeIdQualifierPartner(), EdifactSchemaDefs.interHeadSenderQualKey(), map));
        query.put("applicationSenderId", ediModule.getGroupIdPartner());
        query.put("applicationSenderIdQualifier", ediModule.getGroupIdQualifierPartner());
        config = ediModule.getB2BProviderConfig(query, Direction.INBOUND);
        if(config == null)
        {
            throw new LexicalException("Queried registered B2B Provider for EDIFACT read config but none was found. Check your configuration. Lookup key used was: " + query);
        }
        // handleUng checks group numbers against the module's setting, so the group cache follows
        // that setting too.
        doHandleUnb(ediModule.isRequireUniqueGroupNumbers(), flag("requireUniqueMessageNumbers"), map);
        String controlRef = requiredString(EdifactSchemaDefs.interHeadReferenceKey(), map);
        if(flag("requireUniqueInterchangeReferences") && ! ediModule.cacheIdentifier(contextToken + controlRef))
        {
            String text = "Duplicate interchange control reference " + controlRef;
            logger.error(text);
            throw new EdifactInterchangeException(EdifactAcknowledgment.DuplicateDetected(), text, null);
        }
        Object subChar = config.get("stringSubstitutionChar");
        return new EdifactParserConfig(flag("valueLengthErrorFail"),
                                       flag("invalidCharacterInValueFail"),
                                       flag("wrongValuesRepeatsFail"),
                                       flag("unknownSegmentFail"),
                                       flag("segmentOutOfOrderFail"),
                                       flag("unusedSegmentPresentFail"),
                                       flag("wrongSegmentsRepeatsFail"),
                                       flag("invalidCharacterInValueFail"),
                                       subChar == null ? -1 : (int) subChar.toString().charAt(0));
    }

    @Override
    public EdifactAcknowledgment.SyntaxError handleUng(Map<String, Object> map)
    {
        // The parent starts a message cache per group by the module's setting; here the
        // provider's setting decides, as it does for the UNB and UNH.
        EdifactAcknowledgment.SyntaxError error = super.handleUng(map);
        if(! flag("requireUniqueMessageNumbers"))
            setCache = new HashSet<String>();
        return error;
    }

    @Override
    public Object handleUnh(Map<String, Object> map)
    {
        Object edifactAckElseStructure = doHandleUnh(flag("requireUniqueMessageNumbers"), map);
        if(edifactAckElseStructure instanceof EdiSchema.Structure)
        {
            return new EdifactStructureConfig((EdiSchema.Structure) edifactAckElseStructure, null);
        }
        return edifactAckElseStructure;
    }

    private String setting(String configured, String key, Map<String, Object> map)
    {
        return configured != null ? configured : optionalString(key, map);
    }

    /**
     * Only "true" in any letter case counts as true; a missing key is false.
     */
    private boolean flag(String key)
    {
        return Boolean.valueOf(String.valueOf(config.get(key)));
    }
}
