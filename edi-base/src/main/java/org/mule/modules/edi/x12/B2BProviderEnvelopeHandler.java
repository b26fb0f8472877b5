/*
 * Checks an incoming X12 interchange header against the module settings, then asks a B2B provider
 * for the inbound X12 read configuration and turns it into parser settings. Only the ISA step is
 * overridden. The inherited GS and ST handling then reads the contextToken, groupCache and
 * uniqueness flags that this method sets for the current interchange. The provider supplies the
 * configuration lookup. When interchange numbers must be unique, it also supplies a lookup of
 * transmissions already recorded.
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

/**
 * Unlike its parent, this handler takes the parser flags and uniqueness rules from the provider,
 * once per interchange, instead of from the module settings.
 */
class B2BProviderEnvelopeHandler extends DirectEnvelopeHandler {
  private B2BProvider b2bProvider;
  private Factory<QueryObject> queryObjectFactory;

  public B2BProviderEnvelopeHandler(B2BProvider b2bProvider, X12EdiModule x12EdiModule)
            throws Exception
  {
    super(x12EdiModule);
    this.b2bProvider = b2bProvider;
    // The factory is resolved once here. It is reused to build both the configuration query and
    // the duplicate-transmission query for each interchange.
    queryObjectFactory = b2bProvider.getFactoryResolver().getFactory(QueryObject.class);
  }

  /**
   * ISA interchange header segment was received. Look up the X12 read
   * configuration from the B2B provider and return the parser config.
   *
   * @param isaByName
   *          ISA constant values as map keyed by segment element name
   * @return value returned from this method is returned by the handler.
   * @throws LexicalException
   *           if processing lexer should stop
   * @throws X12InterchangeException
   *           if transaction lexer should stop
   */
  @Override
  public Object handleIsa(Map<String,Object> isaByName)
            throws LexicalException
  {
    String myGroupId = x12EdiModule.getGroupIdSelf();
    // Each of the four ISA identities uses the module setting when one is present, and otherwise
    // falls back to the ISA element itself. In the fallback case, the check below compares the
    // value with the element it was taken from.
    String myId = x12EdiModule.getInterchangeIdSelf() != null
            ? x12EdiModule.getInterchangeIdSelf()
            : requiredString(X12SchemaDefs.interReceiverInfoKey(), isaByName);
    String myIdQualifier = x12EdiModule.getInterchangeIdQualifierSelf() != null
            ? x12EdiModule.getInterchangeIdQualifierSelf()
            : requiredString(X12SchemaDefs.interReceiverQualKey(), isaByName);
    String partnerGroupId = x12EdiModule.getGroupIdPartner();
    String partnerId = x12EdiModule.getInterchangeIdPartner() != null
            ? x12EdiModule.getInterchangeIdPartner()
            : requiredString(X12SchemaDefs.interSenderInfoKey(), isaByName);
    String partnerIdQualifier = x12EdiModule.getInterchangeIdQualifierPartner() != null
            ? x12EdiModule.getInterchangeIdQualifierPartner()
            : requiredString(X12SchemaDefs.interSenderQualKey(), isaByName);

    // A mismatch throws LexicalException, which stops the lexer instead of producing an
    // interchange-level acknowledgment code.
    if (!verifySetting(partnerIdQualifier, X12SchemaDefs.interSenderQualKey(), isaByName) ||
            !verifySetting(partnerId, X12SchemaDefs.interSenderInfoKey(), isaByName) ||
            !verifySetting(myIdQualifier, X12SchemaDefs.interReceiverQualKey(), isaByName) ||
            !verifySetting(myId, X12SchemaDefs.interReceiverInfoKey(), isaByName))
    {
      throw new LexicalException("Interchange sender/receiver information does not match configuration");
    }
    // As in DirectEnvelopeHandler, the ISA sender/receiver qualifiers and ids prefix all control
    // number cache keys.
    contextToken = partnerIdQualifier + partnerId + myIdQualifier + myId;

    // The two GS application codes come from the module settings, not from a segment, because no
    // GS segment has been read when ISA is handled. They are combined with the resolved ISA
    // identities and the control version to select the provider configuration.
    QueryObject configQueryObject = queryObjectFactory.create();
    configQueryObject.put("applicationReceiverCode", myGroupId);
    configQueryObject.put("interchangeReceiverId", myId);
    configQueryObject.put("interchangeReceiverQualifierId", myIdQualifier);
    configQueryObject.put("applicationSenderCode", partnerGroupId);
    configQueryObject.put("interchangeSenderId", partnerId);
    configQueryObject.put("interchangeSenderQualifierId", partnerIdQualifier);
    configQueryObject.put("interchangeControlVersionNumber",
            requiredString(X12SchemaDefs.interControlVersionKey(), isaByName));

    Config ediB2BProviderConfig;
    try {
      ediB2BProviderConfig = b2bProvider.getConfig(ConfigType.X12,
              Direction.INBOUND, configQueryObject);
    } catch (B2BProviderException e) {
      // A provider failure becomes an interchange exception with no acknowledgment code, and the
      // provider message is kept as the message.
      throw new X12InterchangeException(null, e.getMessage(), e);
    }

    if ( ediB2BProviderConfig != null ) {
      // Check cross-enterprise duplicate ISA control numbers if required
      if ( Boolean.valueOf(
              ediB2BProviderConfig.get("requireUniqueInterchangeNumbers").
                      toString()) )
      {
        // The ISA control number is parsed only when the provider requires unique interchange
        // numbers.
        int isaControlNumber = requiredInt(
                X12SchemaDefs.interControlNumberHeaderKey(), isaByName);
        QueryObject transmissionQueryObject = queryObjectFactory.create();
        transmissionQueryObject.put("applicationSenderCode", partnerGroupId);
        transmissionQueryObject.put("interchangeSenderId", partnerId);
        transmissionQueryObject.put("interchangeSenderQualifierId",
                partnerIdQualifier);
        transmissionQueryObject.put("applicationReceiverCode", myGroupId);
        transmissionQueryObject.put("interchangeReceiverId", myId);
        transmissionQueryObject.put("interchangeReceiverQualifierId",
                myIdQualifier);
        transmissionQueryObject.put("interchangeControlNumber",
                String.valueOf(isaControlNumber));

        try {
          Object duplicateTransmissionConfig =
                  b2bProvider.readTransmission(Direction.INBOUND,
                          TransmissionType.X12, transmissionQueryObject);
          // Any non-null transmission matching the full sender, receiver and control number key
          // counts as a duplicate.
          if (duplicateTransmissionConfig != null) {
            String msg = "Duplicate interchange control number " +
                    isaControlNumber;
            logger.error(msg);
            throw new X12InterchangeException(
                    X12Acknowledgment.InterchangeDuplicateNumber(), msg, null);
          }
        } catch (B2BProviderException e) {
          // A provider failure during this lookup is only logged, so processing continues as
          // though no earlier transmission was found.
          logger.error(e.getMessage(), e);
        }
      }
      // These flags overwrite the values the constructor copied from the module. As a result,
      // handleGs and handleSt follow the provider's rules for this interchange.
      requireUniqueGroupNumbers = Boolean.valueOf(
              ediB2BProviderConfig.get("requireUniqueGroupNumbers").
                      toString());
      requireUniqueTransactionNumbers = Boolean.valueOf(
              ediB2BProviderConfig.get("requireUniqueTransactionNumbers").
                      toString());
      // When group numbers only need to be unique within an interchange, a fresh set is started
      // for every ISA. Otherwise handleGs records the numbers through the module's cacheIdentifier
      // instead of this set.
      if ( !requireUniqueGroupNumbers ) groupCache = new HashSet<String>();

      // Boolean.valueOf treats any string other than a case-insensitive "true" as false, so an
      // unexpected setting value turns that check off. The segment-error reporting flag and the
      // 999 flag still come from the module. Enum.valueOf needs the exact constant name of the
      // character restriction and throws IllegalArgumentException for any other text.
      return new X12ParserConfig(
              Boolean.valueOf(
                      ediB2BProviderConfig.get("valueLengthErrorFail").
                              toString()),
              Boolean.valueOf(
                      ediB2BProviderConfig.get("invalidCharacterInValueFail").
                              toString()),
              Boolean.valueOf(
                      ediB2BProviderConfig.get("wrongValuesRepeatsFail").
                              toString()),
              Boolean.valueOf(
                      ediB2BProviderConfig.get("unknownsSegmentFail").
                              toString()),
              Boolean.valueOf(
                      ediB2BProviderConfig.get("segmentOutOfOrderFail").
                              toString()),
              Boolean.valueOf(
                      ediB2BProviderConfig.get("unusedSegmentPresentFail").
                              toString()),
              Boolean.valueOf(
                      ediB2BProviderConfig.get("wrongSegmentsRepeatsFail").
                              toString()),
              x12EdiModule.getReportSegmentErrors(),
              x12EdiModule.isGenerate999Acks(),
              -1, /* no cap on number of errors */
              Enum.valueOf(X12Constants.CharacterRestriction.class,
                      ediB2BProviderConfig.get("stringCharacterSet").toString()));
    }
    else
    {
      // When no matching configuration exists, the interchange is rejected, and the query contents
      // are put in the message so the lookup key can be checked.
      throw new X12InterchangeException(
              null,
              "Queried registered B2B Provider for X12 read config but none " +
              "was found. Check your configuration. Lookup key used was: " +
              configQueryObject.toString(),
              null);
    }
  }
}
