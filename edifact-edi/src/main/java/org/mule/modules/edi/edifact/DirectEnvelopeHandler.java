/*
 * Checks EDIFACT envelope headers as parsing proceeds. Interchange (UNB), group (UNG) and message
 * (UNH) header values arrive as maps keyed by EdifactSchemaDefs keys. Fields carry state from one
 * call to the next: UNB handling sets contextToken and syntaxVersion and starts fresh local
 * caches. UNG handling sets senderId and receiverId, which the UNH duplicate key uses, so calls
 * are expected in UNB, UNG, UNH order. Duplicates are looked up either in the module's identifier
 * cache, when the matching uniqueness setting is on, or in the sets held here. Interchange-level
 * problems throw EdifactInterchangeException, while group- and message-level problems are returned
 * as acknowledgment codes.
 */
package org.mule.modules.edi.edifact;

import com.lanteren.df.edi.lexical.LexicalException;
import com.lanteren.df.edi.schema.EdiSchema;
import com.lanteren.df.edi.schema.EdifactAcknowledgment;
import com.lanteren.df.edi.schema.EdifactEnvelopeHandler;
import com.lanteren.df.edi.schema.EdifactInterchangeException;
import com.lanteren.df.edi.schema.EdifactParserConfig;
import com.lanteren.df.edi.schema.EdifactSchemaDefs;
import com.lanteren.df.edi.schema.EdifactStructureConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mule.modules.edi.BaseEnvelopeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class handles the structure directly (versus in an intermediate data structure).
 */
class DirectEnvelopeHandler extends BaseEnvelopeHandler implements EdifactEnvelopeHandler
{
    protected static final Logger logger = LoggerFactory.getLogger(DirectEnvelopeHandler.class);
    
    // Managing reference to get access to schema
    protected EdifactEdiModule ediModule;
    
    // State variables
    protected Set<String> groupCache;
    /**
     * Message identifiers seen in the current scope, used only when module-wide message uniqueness
     * is off. A new set is created at each UNB and each UNG.
     */
    protected Set<String> setCache;
    /**
     * Syntax version taken from the UNB and passed to every structure lookup for the messages in
     * that interchange.
     */
    protected String syntaxVersion;
    /**
     * Concatenated sender and recipient qualifiers and identifiers from the UNB. It prefixes every
     * duplicate key, so equal numbers from different parties do not collide.
     */
    protected String contextToken;
    /**
     * Stays null until a UNG is handled, so message keys built before any group contain the text
     * "null" in its place.
     */
    protected String senderId;
    protected String receiverId;
    
    
    public DirectEnvelopeHandler(EdifactEdiModule module)
    {
        ediModule = module;
    }

    /**
     * Runs the shared UNB checks first, so contextToken is set before the interchange reference
     * check uses it. It then returns parser settings taken from the module.
     */
    @Override
    public Object handleUnb(Map<String, Object> map) throws LexicalException
    {
        doHandleUnb(ediModule.isRequireUniqueGroupNumbers(),
                    ediModule.isRequireUniqueMessageNumbers(),
                    map);
        // Checks after normal UNB processing.
        String controlRef = requiredString(EdifactSchemaDefs.interHeadReferenceKey(), map);
        // A false result from cacheIdentifier means the key was already recorded. For example,
        // token "ASBR" with reference "42" gives key "ASBR42", and a second interchange carrying
        // the same key is rejected.
        if(ediModule.isRequireUniqueInterchangeReferences() && ! ediModule.cacheIdentifier(contextToken + controlRef))
        {
            String text = "Duplicate interchange control reference " + controlRef;
            logger.error(text);
            throw new EdifactInterchangeException(EdifactAcknowledgment.DuplicateDetected(), text, null);
        }
        
        // A null substitution character is passed to the parser as -1.
        Character subChar = ediModule.getStringSubstitutionChar();
        return new EdifactParserConfig(ediModule.getValueLengthErrorFail(),
                                       ediModule.getInvalidCharacterInValueFail(),
                                       ediModule.getWrongValuesRepeatsFail(),
                                       ediModule.getUnknownSegmentFail(),
                                       ediModule.getSegmentOutOfOrderFail(),
                                       ediModule.getUnusedSegmentPresentFail(),
                                       ediModule.getWrongSegmentsRepeatsFail(),
                                       ediModule.getInvalidCharacterInValueFail(),
                                       subChar == null ? -1 : subChar.charValue());
    }

    /**
     * The uniqueness flags are parameters rather than reads from the module, so a caller controls
     * which caches are reset. Any sender or recipient mismatch throws before any state is changed.
     */
    protected void doHandleUnb(boolean isRequireUniqueGroupNumbers, boolean isRequireUniqueMessageNumbers, Map<String, Object> map) throws LexicalException
    {
        // The sender qualifier and identifier are both checked against the partner settings
        // through verifySetting, and a failure of either one rejects the interchange.
        if(! verifySetting(ediModule.getInterchangeIdQualifierPartner(), EdifactSchemaDefs.interHeadSenderQualKey(), map) ||
           ! verifySetting(ediModule.getInterchangeIdPartner(), EdifactSchemaDefs.interHeadSenderIdentKey(), map))
        {
            throw new EdifactInterchangeException(EdifactAcknowledgment.UnknownInterchangeSender(),
                                                  "Interchange sender information does not match configuration", null);
        }
        // The same check is applied to the recipient fields against this side's own configured
        // identifiers.
        if(! verifySetting(ediModule.getInterchangeIdQualifierSelf(), EdifactSchemaDefs.interHeadRecipientQualKey(), map) ||
           ! verifySetting(ediModule.getInterchangeIdSelf(), EdifactSchemaDefs.interHeadRecipientIdentKey(), map))
        {
            throw new EdifactInterchangeException(EdifactAcknowledgment.NotActualRecipient(),
                                                  "Interchange recipient information does not match configuration", null);
        }
        
        // The context token contains enough information to distinguish the source and destination of
        // an interchange.  It is used to ensure you don't need to have a uniqueness constraint across all senders and
        // receivers.
        contextToken = optionalString(EdifactSchemaDefs.interHeadSenderQualKey(), map) +
                       requiredString(EdifactSchemaDefs.interHeadSenderIdentKey(), map) + 
                       optionalString(EdifactSchemaDefs.interHeadRecipientQualKey(), map) + 
                       requiredString(EdifactSchemaDefs.interHeadRecipientIdentKey(), map);
        // When group numbers need not be unique across interchanges, a new set is started here, so
        // duplicates are caught only within this interchange.
        if(! isRequireUniqueGroupNumbers)
            groupCache = new HashSet<String>();
        if(! isRequireUniqueMessageNumbers)
            setCache = new HashSet<String>();
        syntaxVersion = requiredString(EdifactSchemaDefs.interHeadSyntaxVersionKey(), map);
    }
    
    /**
     * Returns null when the group is accepted. Otherwise it returns the acknowledgment code to
     * report.
     */
    @Override
    public EdifactAcknowledgment.SyntaxError handleUng(Map<String, Object> map)
    {
        // The identifiers are stored before verification, so they are updated even when the group
        // is then rejected.
        senderId = optionalString(EdifactSchemaDefs.groupHeadSenderIdentKey(), map);
        receiverId = optionalString(EdifactSchemaDefs.groupHeadRecipientIdentKey(), map);
        if(! verifySetting(ediModule.getGroupIdPartner(), EdifactSchemaDefs.groupHeadSenderIdentKey(), map) ||
           ! verifySetting(ediModule.getGroupIdSelf(), EdifactSchemaDefs.groupHeadRecipientIdentKey(), map))
        {
            return EdifactAcknowledgment.NoAgreementForValue();
        }
        
        // Managing UNG numbers.  A group number always makes sense with a sender and receiver id.  The sender/receiver
        // may switch between outbound and inbound parties depending on the direction of the traffic.  In this case
        // they represent incoming data.
        String groupRef = requiredString(EdifactSchemaDefs.groupHeadReferenceKey(), map);
        // Example: token "T", sender "S", receiver "R" and reference "7" give "TSR:7". The ":"
        // keeps group keys apart from message keys, which use "$" in the shared module cache.
        String ident = contextToken + senderId + receiverId + ":" + groupRef;
        if(ediModule.isRequireUniqueGroupNumbers())
        {
            if(! ediModule.cacheIdentifier(ident))
            {
                logger.error("Duplicate group reference number " + groupRef);
                return EdifactAcknowledgment.DuplicateDetected();
            }
        }
        else
        {
            if(! groupCache.add(ident))
            {
                logger.error("Duplicate group reference number " + groupRef);
                return EdifactAcknowledgment.DuplicateDetected();
            }
        }
        // Restarting the set here means message numbers only need to be unique within each group.
        if(! ediModule.isRequireUniqueMessageNumbers())
            setCache = new HashSet<String>();
        return null;
    }

    /**
     * A found structure is wrapped in an EdifactStructureConfig with a null second argument. An
     * acknowledgment code is passed back unchanged.
     */
    @Override
    public Object handleUnh(Map<String, Object> map)
    {
        Object edifactAckElseStructure = doHandleUnh(ediModule.isRequireUniqueMessageNumbers(), map);
        if(edifactAckElseStructure instanceof EdiSchema.Structure)
        {
            EdiSchema.Structure structure = (EdiSchema.Structure) edifactAckElseStructure;
            return new EdifactStructureConfig(structure, null);
        }
        return edifactAckElseStructure;
    }

    /**
     * Returns either an EdiSchema.Structure or an EdifactAcknowledgment code. The duplicate check
     * runs first, and it also records the message number.
     */
    protected Object doHandleUnh(boolean isRequireUniqueMessageNumbers, Map<String, Object> map)
    {
        // Check if we've seen this before.
        if(isDuplicate(isRequireUniqueMessageNumbers, map))
            return EdifactAcknowledgment.DuplicateDetected();
            
        // Turn structure def into a structure.
        String messageType = requiredString(EdifactSchemaDefs.msgHeadMessageTypeKey(), map);
        // Version and release are joined with no separator. For example, "D" and "96A" become
        // "D96A".
        String versionCode = requiredString(EdifactSchemaDefs.msgHeadMessageVersionKey(), map) +
                             requiredString(EdifactSchemaDefs.msgHeadMessageReleaseKey(), map);
        try
        {
            // Any exception from the lookup, such as an unknown version or message type, is
            // reported as NoAgreementForValue instead of propagating.
            return ediModule.getStructureSchema(syntaxVersion, versionCode, messageType);
        }catch(Exception e)
        {
            return EdifactAcknowledgment.NoAgreementForValue();
        }
    }

    /**
     * Records the identifier as a side effect, so of two calls with the same header only the
     * second returns true.
     */
    protected boolean isDuplicate(boolean isRequireUniqueMessageNumbers, Map<String, Object> map)
    {
        String controlNum = requiredString(EdifactSchemaDefs.msgHeadReferenceKey(), map);
        // Example: token "T", sender "S", receiver "R" and control number "1" give "TSR$1".
        String ident = contextToken + senderId + receiverId + "$" + controlNum;
        if(isRequireUniqueMessageNumbers)
        {
            if(! ediModule.cacheIdentifier(ident))
            {
                return true;    // True means "is dup".
            }
        }
        else
        {
            if(! setCache.add(ident))
            {
                return true;    // True means "is dup".
            }
        }
        return false;
    }

}
