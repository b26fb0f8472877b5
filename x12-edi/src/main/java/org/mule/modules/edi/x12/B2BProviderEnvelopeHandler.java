/*
 * Checks inbound X12 envelopes against settings fetched from a registered B2B provider rather than
 * from the module's own flags. handleIsa works out our own ids and the partner's ids, with module
 * settings first and ISA fields otherwise, and checks them. It then sets the context token and
 * looks up an inbound X12 config keyed by those ids and the interchange control version, may check
 * the control number against stored transmissions, and returns a parser config. handleGs reuses
 * the ids and version that handleIsa stored, so it must run after handleIsa in the same
 * interchange. It adds the GS functional identifier to the lookup and passes the group checks to
 * the inherited doHandleGs.
 */
package org.mule.modules.edi.x12;

import com.lanteren.df.edi.lexical.LexicalException;
import com.lanteren.df.edi.lexical.X12Constants;
import com.lanteren.df.edi.schema.X12Acknowledgment;
import com.lanteren.df.edi.schema.X12InterchangeException;
import com.lanteren.df.edi.schema.X12ParserConfig;
import com.lanteren.df.edi.schema.X12SchemaDefs;
import com.mulesoft.api.b2b.B2BProvider;
import com.mulesoft.api.b2b.B2BProviderException;
import com.mulesoft.api.b2b.Direction;
import com.mulesoft.api.b2b.config.Config;
import com.mulesoft.api.b2b.config.ConfigType;
import com.mulesoft.api.b2b.config.QueryObject;
import com.mulesoft.api.b2b.factory.Factory;
import com.mulesoft.api.b2b.transmission.TransmissionType;

import java.util.HashSet;
import java.util.Map;

class B2BProviderEnvelopeHandler extends DirectEnvelopeHandler {
  
  /**
   * Source of both the per-partner configs and the earlier inbound transmissions used for
   * duplicate checks.
   */
  private B2BProvider b2bProvider;

  /**
   * Creates the fresh key/value query objects that each provider lookup needs.
   */
  private Factory<QueryObject> queryObjectFactory;

  /**
   * Read from ISA in handleIsa and sent again in every handleGs lookup, so the group lookup
   * matches the interchange version.
   */
  private String interchangeControlVersionNo;
  
  /**
   * The group ids come only from the module and may be null, while the interchange ids and
   * qualifiers fall back to the ISA receiver fields (self) or sender fields (partner).
   */
  private String groupIdSelf;
  private String interchangeIdSelf;
  private String interchangeIdQualifierSelf;

  private String groupIdPartner;
  private String interchangeIdPartner;
  private String interchangeIdQualifierPartner;

  /**
   * The superclass constructor first copies requireUniqueTransactionNumbers from the module, and
   * handleIsa and handleGs later overwrite it from provider config.
   */
  public B2BProviderEnvelopeHandler(B2BProvider b2bProvider, X12EdiModule x12EdiModule) throws Exception {
    super(x12EdiModule);
    this.b2bProvider = b2bProvider;
    this.queryObjectFactory = this.b2bProvider.getFactoryResolver().getFactory(QueryObject.class);
  }

  @Override
  public Object handleIsa(Map<String, Object> values) throws LexicalException {
    // Module settings take precedence, envelope values fill in any that are not set
    groupIdSelf = x12EdiModule.getGroupIdSelf();
    // When the module has no value, the id is taken from the envelope itself, so the matching
    // verifySetting call below gets the envelope's own value.
    interchangeIdSelf = x12EdiModule.getInterchangeIdSelf() != null ? x12EdiModule.getInterchangeIdSelf() : requiredString(X12SchemaDefs.interReceiverInfoKey(), values);
    interchangeIdQualifierSelf = x12EdiModule.getInterchangeIdQualifierSelf() != null ? x12EdiModule.getInterchangeIdQualifierSelf() : requiredString(X12SchemaDefs.interReceiverQualKey(), values);

    groupIdPartner = x12EdiModule.getGroupIdPartner();
    interchangeIdPartner = x12EdiModule.getInterchangeIdPartner() != null ? x12EdiModule.getInterchangeIdPartner() : requiredString(X12SchemaDefs.interSenderInfoKey(), values);
    interchangeIdQualifierPartner = x12EdiModule.getInterchangeIdQualifierPartner() != null ? x12EdiModule.getInterchangeIdQualifierPartner() : requiredString(X12SchemaDefs.interSenderQualKey(), values);

    // All four checks must pass before the context token is built, otherwise the LexicalException
    // at the end is thrown.
    if (verifySetting(interchangeIdQualifierPartner, X12SchemaDefs.interSenderQualKey(), values)
        && verifySetting(interchangeIdPartner, X12SchemaDefs.interSenderInfoKey(), values)
        && verifySetting(interchangeIdQualifierSelf, X12SchemaDefs.interReceiverQualKey(), values)
        && verifySetting(interchangeIdSelf, X12SchemaDefs.interReceiverInfoKey(), values))
    {
      // As in DirectEnvelopeHandler, the ISA sender/receiver qualifiers and ids prefix every cache key.
      contextToken = interchangeIdQualifierPartner + interchangeIdPartner + interchangeIdQualifierSelf + interchangeIdSelf;
      // The lookup key is the six party ids plus the ISA control version, with no message type, so
      // it selects an interchange-level config.
      QueryObject configQueryObject = queryObjectFactory.create();
      
      configQueryObject.put("applicationReceiverCode", groupIdSelf);
      configQueryObject.put("interchangeReceiverId", interchangeIdSelf);
      configQueryObject.put("interchangeReceiverQualifierId", interchangeIdQualifierSelf);
      configQueryObject.put("applicationSenderCode", groupIdPartner);
      configQueryObject.put("interchangeSenderId", interchangeIdPartner);
      configQueryObject.put("interchangeSenderQualifierId", interchangeIdQualifierPartner);
      interchangeControlVersionNo = requiredString(X12SchemaDefs.interControlVersionKey(), values);
      configQueryObject.put("version", interchangeControlVersionNo);
      
      Config ediB2BProviderConfig;
      try {
        // A provider failure becomes an X12InterchangeException with no acknowledgment attached.
        ediB2BProviderConfig = b2bProvider.getConfig(ConfigType.X12, Direction.INBOUND, configQueryObject);
      } catch (B2BProviderException e) {
        throw new X12InterchangeException(null, e.getMessage(), e);
      }
      if (ediB2BProviderConfig != null) {
        // Each flag is read through toString and Boolean.valueOf, so anything other than "true" in
        // any letter case counts as false, and the config must hold every key read here.
        if (Boolean.valueOf(ediB2BProviderConfig.get("requireUniqueInterchangeNumbers").toString())) {
          // Duplicates are found by asking the provider for an earlier inbound transmission with
          // the same parties and control number, not through the module's identifier cache.
          int controlNum = requiredInt(X12SchemaDefs.interControlNumberHeaderKey(), values);
          QueryObject transmissionQueryObject = queryObjectFactory.create();
          transmissionQueryObject.put("applicationSenderCode", groupIdPartner);
          transmissionQueryObject.put("interchangeSenderId", interchangeIdPartner);
          transmissionQueryObject.put("interchangeSenderQualifierId", interchangeIdQualifierPartner);
          transmissionQueryObject.put("applicationReceiverCode", groupIdSelf);
          transmissionQueryObject.put("interchangeReceiverId", interchangeIdSelf);
          transmissionQueryObject.put("interchangeReceiverQualifierId", interchangeIdQualifierSelf);
          // The control number goes through int first, so an ISA value "000000905" is looked up as
          // "905".
          transmissionQueryObject.put("interchangeControlNumber", String.valueOf(controlNum));
          try {
            if (b2bProvider.readTransmission(Direction.INBOUND, TransmissionType.X12, transmissionQueryObject) != null) {
              String text = "Duplicate interchange control number " + controlNum;
              logger.error(text);
              throw new X12InterchangeException(X12Acknowledgment.InterchangeDuplicateNumber(), text, null);
            }
          } catch (B2BProviderException e) {
            // If the provider lookup itself fails, the error is only logged and parsing goes on as
            // if no duplicate existed.
            logger.error(e.getMessage(), e);
          }
        }
        
        // Stored so that doHandleGs and handleSt use the provider's setting instead of the
        // module's.
        requireUniqueTransactionNumbers = Boolean.valueOf(ediB2BProviderConfig.get("requireUniqueTransactionNumbers").toString());
        
        if (!Boolean.valueOf(ediB2BProviderConfig.get("requireUniqueGroupNumbers").toString())) {
          // Gives this interchange an empty local group cache, which doHandleGs fills when group
          // numbers need not be globally unique.
          groupCache = new HashSet<String>();
        }
        return createX12ParserConfig(ediB2BProviderConfig);
      }
      throw new LexicalException("Queried registered B2B Provider for X12 read config but none was found. Check your configuration. Lookup key used was: " + configQueryObject.toString());
    }
    throw new LexicalException("Interchange sender/receiver information does not match configuration");
  }

  @Override
  public Object handleGs(Map<String, Object> values) throws LexicalException {
    // Same key as the ISA lookup plus messageType from the GS functional identifier, so a config
    // for that message type can be selected.
    QueryObject configQueryObject = queryObjectFactory.create();
    
    configQueryObject.put("applicationReceiverCode", groupIdSelf);
    configQueryObject.put("interchangeReceiverId", interchangeIdSelf);
    configQueryObject.put("interchangeReceiverQualifierId", interchangeIdQualifierSelf);
    configQueryObject.put("applicationSenderCode", groupIdPartner);
    configQueryObject.put("interchangeSenderId", interchangeIdPartner);
    configQueryObject.put("interchangeSenderQualifierId", interchangeIdQualifierPartner);
    configQueryObject.put("version", interchangeControlVersionNo);
    configQueryObject.put("messageType", requiredString(X12SchemaDefs.groupFunctionalIdentifierKey(), values));
    
    Config ediB2BProviderConfig;
    try {
      ediB2BProviderConfig = b2bProvider.getConfig(ConfigType.X12, Direction.INBOUND, configQueryObject);
    } catch (B2BProviderException e) {
      throw new X12InterchangeException(null, e.getMessage(), e);
    }
    if (ediB2BProviderConfig == null) {
      throw new LexicalException("Queried registered B2B Provider for X12 read config but none was found. Check your configuration. Lookup key used was: " + configQueryObject.toString());
    }
    
    // Set before doHandleGs runs, because doHandleGs uses it to decide whether to create a
    // per-group set cache.
    requireUniqueTransactionNumbers = Boolean.valueOf(ediB2BProviderConfig.get("requireUniqueTransactionNumbers").toString());
    
    // doHandleGs returns an acknowledgment object when the group is rejected and null when it is
    // accepted, so only null goes on to build a parser config.
    Object x12Ack = doHandleGs(Boolean.valueOf(ediB2BProviderConfig.get("requireUniqueGroupNumbers").toString()), values);
    if (x12Ack != null) {
      return x12Ack;
    }
    return createX12ParserConfig(ediB2BProviderConfig);
  }
  
  /**
   * Maps provider config keys to X12ParserConfig arguments in the same order DirectEnvelopeHandler
   * uses, with reportSegmentErrors still taken from the module. stringCharacterSet must exactly
   * name an X12Constants.CharacterRestriction constant, or Enum.valueOf throws
   * IllegalArgumentException.
   */
  private X12ParserConfig createX12ParserConfig(Config b2bProviderConfig) {
    return new X12ParserConfig(
        Boolean.valueOf(b2bProviderConfig.get("valueLengthErrorFail").toString()), 
        Boolean.valueOf(b2bProviderConfig.get("invalidCharacterInValueFail").toString()), 
        Boolean.valueOf(b2bProviderConfig.get("wrongValuesRepeatsFail").toString()), 
        Boolean.valueOf(b2bProviderConfig.get("unknownsSegmentFail").toString()), 
        Boolean.valueOf(b2bProviderConfig.get("segmentOutOfOrderFail").toString()), 
        Boolean.valueOf(b2bProviderConfig.get("unusedSegmentPresentFail").toString()), 
        Boolean.valueOf(b2bProviderConfig.get("wrongSegmentsRepeatsFail").toString()), 
        x12EdiModule.getReportSegmentErrors(), 
        Boolean.valueOf(b2bProviderConfig.get("generate999Acks").toString()), 
        -1, 
        Enum.valueOf(X12Constants.CharacterRestriction.class, b2bProviderConfig.get("stringCharacterSet").toString()));
  }
}
