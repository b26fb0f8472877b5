/*
 * Checks the ISA, GS and ST envelope segments of inbound X12 against X12EdiModule settings and
 * enforces unique control numbers. handleIsa builds contextToken from the sender and receiver
 * qualifiers and ids. doHandleGs puts contextToken in front of its identifiers and stores the
 * sender, receiver, version and functional codes, which handleSt then uses, so calls must come in
 * ISA, GS, ST order. Uniqueness is checked either globally through the module's cacheIdentifier or
 * in groupCache or setCache, which are started fresh for each interchange or group. Interchange
 * errors throw, while group and set errors are returned as X12Acknowledgment objects.
 */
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

class DirectEnvelopeHandler extends BaseEnvelopeHandler implements X12EnvelopeHandler {

  protected static final Logger logger = LoggerFactory.getLogger(DirectEnvelopeHandler.class);

  protected X12EdiModule x12EdiModule;

  /**
   * Created only when group numbers need not be globally unique, and then holds the group
   * identifiers seen in the current interchange.
   */
  protected Set<String> groupCache;

  /**
   * Created per group only when transaction numbers need not be globally unique, and holds the set
   * identifiers of that group.
   */
  protected Set<String> setCache;

  /**
   * Sender qualifier, sender id, receiver qualifier and receiver id joined together, placed in
   * front of every cache key so that equal control numbers from different partners do not clash.
   */
  protected String contextToken;

  protected String senderCode;

  protected String receiverCode;

  protected String versionCode;

  protected String functionalCode;

  /**
   * Starts from the module setting, and a subclass may overwrite it before doHandleGs and handleSt
   * read it.
   */
  protected boolean requireUniqueTransactionNumbers;

  public DirectEnvelopeHandler(X12EdiModule x12EdiModule) throws Exception {
    this.x12EdiModule = x12EdiModule;

    this.requireUniqueTransactionNumbers = x12EdiModule.isRequireUniqueTransactionNumbers();
  }

  public Object handleIsa(Map<String, Object> values) throws LexicalException {
    // For example, qualifiers "ZZ", sender "SENDER" and receiver "RECEIVER" give
    // "ZZSENDERZZRECEIVER".
    this.contextToken = (requiredString(X12SchemaDefs.interSenderQualKey(), values)
        + requiredString(X12SchemaDefs.interSenderInfoKey(), values)
        + requiredString(X12SchemaDefs.interReceiverQualKey(), values) + requiredString(X12SchemaDefs.interReceiverInfoKey(), values));

    if (!verifySetting(x12EdiModule.getInterchangeIdQualifierPartner(), X12SchemaDefs.interSenderQualKey(), values)
        || !verifySetting(x12EdiModule.getInterchangeIdPartner(), X12SchemaDefs.interSenderInfoKey(), values)
        || !verifySetting(x12EdiModule.getInterchangeIdQualifierSelf(), X12SchemaDefs.interReceiverQualKey(), values)
        || !verifySetting(x12EdiModule.getInterchangeIdSelf(), X12SchemaDefs.interReceiverInfoKey(), values)) {
      throw new LexicalException("Interchange sender/receiver information does not match configuration");
    }

    // The control number is kept as an int, so with the token above ISA "000000905" is cached as
    // "ZZSENDERZZRECEIVER905".
    int controlNum = requiredInt(X12SchemaDefs.interControlNumberHeaderKey(), values);
    if (x12EdiModule.isRequireUniqueInterchangeNumbers()) {
      // cacheIdentifier returning false means the identifier is already cached, so the whole
      // interchange is rejected with a TA1 duplicate-number code.
      if (!x12EdiModule.cacheIdentifier(this.contextToken + controlNum)) {
        String text = "Duplicate interchange control number " + controlNum;
        logger.error(text);
        throw new X12InterchangeException(X12Acknowledgment.InterchangeDuplicateNumber(), text, null);
      }
    }

    if (!x12EdiModule.isRequireUniqueGroupNumbers()) {
      // A fresh set per interchange, so group numbers only have to be unique within one ISA.
      this.groupCache = new HashSet<String>();
    }

    return new X12ParserConfig(x12EdiModule.getValueLengthErrorFail(), x12EdiModule.getInvalidCharacterInValueFail(),
        x12EdiModule.getWrongValuesRepeatsFail(), x12EdiModule.getUnknownsSegmentFail(), x12EdiModule.getSegmentOutOfOrderFail(),
        x12EdiModule.getUnusedSegmentPresentFail(), x12EdiModule.getWrongSegmentsRepeatsFail(), x12EdiModule.getReportSegmentErrors(),
        x12EdiModule.isGenerate999Acks(), -1, x12EdiModule.getStringCharacterSet());
  }

  public Object handleGs(Map<String, Object> values) throws LexicalException {
    return doHandleGs(x12EdiModule.isRequireUniqueGroupNumbers(), values);
  }

  protected Object doHandleGs(boolean requireUniqueGroupNumbers, Map<String, Object> values) throws LexicalException {
    if (!verifySetting(x12EdiModule.getGroupIdPartner(), X12SchemaDefs.groupApplicationSenderKey(), values)
        || !verifySetting(x12EdiModule.getGroupIdSelf(), X12SchemaDefs.groupApplicationReceiverKey(), values)) {
      throw new LexicalException("Group application sender/receiver information does not match configuration");
    }

    int controlNum = requiredInt(X12SchemaDefs.groupControlNumberHeaderKey(), values);
    this.senderCode = requiredString(X12SchemaDefs.groupApplicationSenderKey(), values);
    this.receiverCode = requiredString(X12SchemaDefs.groupApplicationReceiverKey(), values);

    // ":" separates group numbers here, while handleSt uses "$", so group and set keys in the same
    // cache never collide, for example "ZZSENDERZZRECEIVERAPPSAPPR:12".
    String ident = this.contextToken + this.senderCode + this.receiverCode + ":" + controlNum;
    if (requireUniqueGroupNumbers) {
      if (!x12EdiModule.cacheIdentifier(ident)) {
        logger.error("Duplicate group control number " + controlNum);
        return X12Acknowledgment.GroupControlNumberError();
      }
    }
    else if (!this.groupCache.add(ident)) {
      logger.error("Duplicate group control number " + controlNum);
      return X12Acknowledgment.GroupControlNumberError();
    }

    // Only responsible agency "X" is accepted.
    String agency = requiredString(X12SchemaDefs.groupResponsibleAgencyKey(), values);
    if (!"X".equals(agency)) {
      logger.error("Group responsible agency code must be 'X' (found " + agency + ")");
      return X12Acknowledgment.NotSupportedGroupVersion();
    }

    // For example, "005010X222A1" passes and versionCode becomes "005010", which handleSt uses to
    // look up schemas.
    String code = requiredString(X12SchemaDefs.groupVersionReleaseIndustryKey(), values);
    if (code.length() < 6) {
      logger.error("Group version / release / industry identifier code less than 6 characters: '" + code + "'");
      return X12Acknowledgment.NotSupportedGroupVersion();
    }

    this.versionCode = code.substring(0, 6);
    this.functionalCode = requiredString(X12SchemaDefs.groupFunctionalIdentifierKey(), values);

    if (!requireUniqueTransactionNumbers) {
      // A fresh set per group, so transaction numbers only have to be unique within one GS.
      this.setCache = new HashSet<String>();
    }

    // Null tells the caller the group was accepted.
    return null;
  }

  public Object handleSt(Map<String, Object> values) {
    // Kept as a string, unlike the ISA and GS numbers, so "0001" and "1" count as different sets.
    String controlNum = requiredString(X12SchemaDefs.setControlNumberHeaderKey(), values);
    String ident = this.contextToken + this.senderCode + this.receiverCode + "$" + controlNum;

    if (requireUniqueTransactionNumbers) {
      if (!x12EdiModule.cacheIdentifier(ident)) {
        return X12Acknowledgment.BadTransactionSetControl();
      }
    }
    else if (!this.setCache.add(ident)) {
      return X12Acknowledgment.BadTransactionSetControl();
    }
    String setId = requiredString(X12SchemaDefs.setIdentifierCodeKey(), values);

    EdiSchema.Structure structure;
    try {
      // Any failure to find a schema for the version and set id is reported as an unsupported
      // transaction.
      structure = x12EdiModule.getStructureSchema(this.versionCode, setId);
    } catch (Exception e) {
      return X12Acknowledgment.NotSupportedTransaction();
    }

    // The schema's group code must equal the GS functional identifier, otherwise the set is
    // rejected as not belonging to its group.
    if (!this.functionalCode.equals(structure.group().get())) {
      return X12Acknowledgment.SetNotInGroup();
    }
    return structure;
  }

}
