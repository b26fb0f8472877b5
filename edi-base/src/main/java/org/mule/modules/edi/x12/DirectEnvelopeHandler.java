package org.mule.modules.edi.x12;

import com.lanteren.df.edi.lexical.LexicalException;
import com.lanteren.df.edi.schema.EdiSchema;
import com.lanteren.df.edi.schema.X12Acknowledgment;
import com.lanteren.df.edi.schema.X12EnvelopeHandler;
import com.lanteren.df.edi.schema.X12InterchangeException;
import com.lanteren.df.edi.schema.X12ParserConfig;
import com.lanteren.df.edi.schema.X12SchemaDefs;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.mule.modules.edi.BaseEnvelopeHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates X12 envelopes against the module configuration and enforces control number uniqueness.
 * Entries needing lasting uniqueness go through the module's cacheIdentifier; the rest go into
 * per-interchange or per-group sets held here.
 */
class DirectEnvelopeHandler extends BaseEnvelopeHandler implements X12EnvelopeHandler {

  protected static final Logger logger = LoggerFactory.getLogger(DirectEnvelopeHandler.class);

  protected X12EdiModule x12EdiModule;

  /**
   * Cache to hold all group control numbers (if required to be forever unique)
   * or only those group control numbers in the current interchange (if
   * interchanges can reset the group control number serial). Items are keyed
   * as the ISA sender/receiver qualifiers and ids, the GS application
   * sender/receiver, and the group serial.
   */
  protected Set<String> groupCache;
  /**
   * Cache to hold all transaction set control numbers (if required to be
   * forever unique) or only those transaction set control numbers in the
   * current group (if groups can reset the transaction set control number
   * serial). Items are keyed as the ISA sender/receiver qualifiers and ids,
   * the GS application sender/receiver, and the ST transaction set serial.
   */
  protected Set<String> setCache;
  /**
   * ISA sender/receiver qualifiers and ids of the current interchange, used
   * as prefix for the control number cache entries.
   */
  protected String contextToken;
  /**
   * This is a group application sender for the current group, or null if
   * outside of a group.
   */
  protected String senderCode;
  /**
   * This is a group application receiver for the current group, or null if
   * outside of a group.
   */
  protected String receiverCode;
  /**
   * This is a group version / release / industry code for the current
   * group, or null if outside of a group.
   */
  protected String versionCode;
  /**
   * This is a group functional identifier code for the current group, or null
   * if outside of a group.
   */
  protected String functionalCode;
  /**
   * Cache this purely as a convenience to avoid repeated calls.
   */
  protected boolean requireUniqueGroupNumbers;
  /**
   * Cache this purely as a convenience to avoid repeated calls.
   */
  protected boolean requireUniqueTransactionNumbers;

  /**
   * create an EnvelopeHandler for the specified module configuration
   */
  public DirectEnvelopeHandler(X12EdiModule x12EdiModule)
                              throws Exception
  {
    // The flags are copied once, so later changes on the module are not seen; a subclass may
    // overwrite them per interchange.
    this.x12EdiModule = x12EdiModule;
    requireUniqueGroupNumbers = x12EdiModule.isRequireUniqueGroupNumbers();
    requireUniqueTransactionNumbers = x12EdiModule.isRequireUniqueTransactionNumbers();
  }

  /**
   * ISA interchange header segment was received.
   *
   * @param isaByName ISA constant values as map keyed by segment element name
   * @return value returned from this method is returned by the handler.
   * @throws LexicalException if processing lexer should stop
   * @throws X12InterchangeException if transaction lexer should stop
   */
  public Object handleIsa( Map<String, Object> isaByName )
                        throws LexicalException
  { 
    // Accept the interchange sender and receiver only if they match the
    // configuration; the sender/receiver qualifiers and ids prefix all
    // control number cache keys.
    contextToken
      = requiredString(X12SchemaDefs.interSenderQualKey(), isaByName)
      + requiredString(X12SchemaDefs.interSenderInfoKey(), isaByName)
      + requiredString(X12SchemaDefs.interReceiverQualKey(), isaByName)
      + requiredString(X12SchemaDefs.interReceiverInfoKey(), isaByName);
    // contextToken is built from the ISA before this check and is replaced on every interchange.
    if ( !verifySetting(x12EdiModule.getInterchangeIdQualifierPartner(),
                        X12SchemaDefs.interSenderQualKey(), isaByName)
         || !verifySetting(x12EdiModule.getInterchangeIdPartner(),
                           X12SchemaDefs.interSenderInfoKey(), isaByName)
         || !verifySetting(x12EdiModule.getInterchangeIdQualifierSelf(),
                           X12SchemaDefs.interReceiverQualKey(), isaByName)
         || !verifySetting(x12EdiModule.getInterchangeIdSelf(),
                           X12SchemaDefs.interReceiverInfoKey(), isaByName) )
      throw new LexicalException("Interchange sender/receiver information does not match configuration");

    int controlNum = requiredInt(
      X12SchemaDefs.interControlNumberHeaderKey(), isaByName);
    // cacheIdentifier returning false marks a repeat. Because of the short-circuit, the number is
    // only cached when interchange uniqueness is required.
    if ( x12EdiModule.isRequireUniqueInterchangeNumbers() && !x12EdiModule.cacheIdentifier(contextToken + controlNum) )
    {
      String s = "Duplicate interchange control number " + controlNum;
      logger.error(s);
      throw new X12InterchangeException(
        X12Acknowledgment.InterchangeDuplicateNumber(), s, null);
    }
    // Starts an empty group cache for each interchange when group numbers may restart per
    // interchange.
    if ( !requireUniqueGroupNumbers ) groupCache = new HashSet<String>();

    return new X12ParserConfig(
      x12EdiModule.getValueLengthErrorFail(),
      x12EdiModule.getInvalidCharacterInValueFail(),
      x12EdiModule.getWrongValuesRepeatsFail(),
      x12EdiModule.getUnknownsSegmentFail(),
      x12EdiModule.getSegmentOutOfOrderFail(),
      x12EdiModule.getUnusedSegmentPresentFail(),
      x12EdiModule.getWrongSegmentsRepeatsFail(),
      x12EdiModule.getReportSegmentErrors(),
      x12EdiModule.isGenerate999Acks(),
      -1, /* no cap on number of errors */
      x12EdiModule.getStringCharacterSet());
  }


  /**
   * GS functional group header segment was received.
   * Check the application sender/receiver header elements and
   * make sure the group control number is unique (if required).
   *
   * @param gsByName map of GS segment values keyed by element name
   * @return error code if this group should be ignored, else null
   * @throws LexicalException if processing lexer should stop
   */
  public X12Acknowledgment.GroupSyntaxError handleGs( Map<String,Object> gsByName )
                        throws LexicalException
  {
    // A mismatch here throws and stops the lexer. The checks after it return an error code and
    // reject only this group.
    if ( !verifySetting(x12EdiModule.getGroupIdPartner(),
      X12SchemaDefs.groupApplicationSenderKey(), gsByName)
      || !verifySetting(x12EdiModule.getGroupIdSelf(),
        X12SchemaDefs.groupApplicationReceiverKey(), gsByName) )
      throw new LexicalException("Group application sender/receiver information does not match configuration");
    int controlNum = requiredInt(
      X12SchemaDefs.groupControlNumberHeaderKey(), gsByName);
    senderCode = requiredString(X12SchemaDefs.groupApplicationSenderKey(), gsByName);
    receiverCode = requiredString(X12SchemaDefs.groupApplicationReceiverKey(), gsByName);
    // ':' keeps group keys apart from the '$' transaction keys in the shared module cache.
    // Example: contextToken + "SND" + "RCV" + ":17". The group number is parsed to int first, so
    // "0017" and "17" give the same key.
    String s = contextToken + senderCode + receiverCode + ":" + controlNum;
    // The number is cached before the agency and version checks, so a group rejected for its
    // version still uses up its control number.
    if ( requireUniqueGroupNumbers )
    {
      if ( !x12EdiModule.cacheIdentifier(s) )
      {
        logger.error("Duplicate group control number " + controlNum);
        return X12Acknowledgment.GroupControlNumberError();
      }
    }
    else
    {
      if ( !groupCache.add(s) )
      {
        logger.error("Duplicate group control number " + controlNum);
        return X12Acknowledgment.GroupControlNumberError();
      }
    }
    // Check responsible agency and version/release/industry id code
    String code = requiredString(X12SchemaDefs.groupResponsibleAgencyKey(), gsByName);
    // The comparison is exact and case-sensitive; only "X" is accepted.
    if ( !"X".equals(code) )
    {
      logger.error("Group responsible agency code must be 'X' (found " + code + ")");
      return X12Acknowledgment.NotSupportedGroupVersion();
    }
    code = requiredString(X12SchemaDefs.groupVersionReleaseIndustryKey(), gsByName);
    // Only the first six characters are kept as version code: "004010X098A1" becomes "004010".
    if ( code.length() < 6 )
    {
      logger.error("Group version / release / industry identifier code less than 6 characters: '" + code + "'");
      return X12Acknowledgment.NotSupportedGroupVersion();
    }
    versionCode = code.substring(0,6);
    functionalCode = requiredString(X12SchemaDefs.groupFunctionalIdentifierKey(), gsByName);
    // Make a new cache if transaction sets are only unique within groups
    if ( !requireUniqueTransactionNumbers ) setCache = new HashSet<String>();
    return null;
  }


  /**
   * ST transaction set header segment was received.
   * Make sure the transaction set control number is unique (if required),
   * then look up the transaction schema.
   *
   * @param stByName map of ST segment values keyed by element name
   * @return EDI schema, or an X12Acknowledgment.SetSyntaxError code
   * indicating that the transaction set must be rejected in the
   * acknowledgment
   */
  public Object handleSt( Map<String,Object> stByName )
  {
    // The set control number stays as text, so "0001" and "1" are different keys, unlike group
    // numbers.
    String controlNum = requiredString(X12SchemaDefs.setControlNumberHeaderKey(), stByName);
    String qualifiedControlNum
      = contextToken + senderCode + receiverCode + '$' + controlNum;
    if ( requireUniqueTransactionNumbers )
    {
      // A duplicate set is rejected by code only, without logging.
      if ( !x12EdiModule.cacheIdentifier(qualifiedControlNum) )
        return X12Acknowledgment.BadTransactionSetControl();
    }
    else
    {
      if ( !setCache.add(qualifiedControlNum) )
        return X12Acknowledgment.BadTransactionSetControl();
    }
    String setId = requiredString(X12SchemaDefs.setIdentifierCodeKey(), stByName);
    // Any failure to find a schema for this version and set id gives NotSupportedTransaction. A
    // found schema must also belong to the GS functional group, or the set is rejected as not in
    // its group.
    EdiSchema.Structure structure = null;
    try
    {
      structure = x12EdiModule.getStructureSchema(versionCode, setId);
    }
    catch ( Exception e )
    {
      return X12Acknowledgment.NotSupportedTransaction();
    }
    // Check group functional code against transaction schema
    if ( !functionalCode.equals(structure.group().get()) )
      return X12Acknowledgment.SetNotInGroup();
    return structure;
  }

}
