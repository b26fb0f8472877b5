package com.lanteren.df.edi.schema;

/**
 * Settings for reading the messages of an EDIFACT interchange. The first seven flags each decide
 * whether their kind of data error rejects the message (otherwise it is only reported).
 */
public class EdifactParserConfig {
  private final boolean valueLengthErrorFail;
  private final boolean invalidCharacterInValueFail;
  private final boolean wrongValuesRepeatsFail;
  private final boolean unknownSegmentFail;
  private final boolean segmentOutOfOrderFail;
  private final boolean unusedSegmentPresentFail;
  private final boolean wrongSegmentsRepeatsFail;
  private final int substitutionChar;

  /**
   * @param valueLengthErrorFail values too short or too long reject the message
   * @param invalidCharacterInValueFail invalid characters or values reject the message
   * @param wrongValuesRepeatsFail too many repetitions, values or components reject the message
   * @param unknownSegmentFail unknown segments reject the message
   * @param segmentOutOfOrderFail segments out of order reject the message
   * @param unusedSegmentPresentFail segments marked unused reject the message
   * @param wrongSegmentsRepeatsFail too many segments or loops reject the message
   * @param enforceCharacterSet taken in the callers' form only: text values are always checked
   * against the characters of the interchange's syntax identifier (level A or B), and
   * invalidCharacterInValueFail decides whether a character outside them rejects the message
   * @param substitutionChar character put in place of each character not allowed in a value, so
   * that it is not reported, or -1 for none
   */
  public EdifactParserConfig(boolean valueLengthErrorFail, boolean invalidCharacterInValueFail,
      boolean wrongValuesRepeatsFail, boolean unknownSegmentFail, boolean segmentOutOfOrderFail,
      boolean unusedSegmentPresentFail, boolean wrongSegmentsRepeatsFail,
      boolean enforceCharacterSet, int substitutionChar) {
    this.valueLengthErrorFail = valueLengthErrorFail;
    this.invalidCharacterInValueFail = invalidCharacterInValueFail;
    this.wrongValuesRepeatsFail = wrongValuesRepeatsFail;
    this.unknownSegmentFail = unknownSegmentFail;
    this.segmentOutOfOrderFail = segmentOutOfOrderFail;
    this.unusedSegmentPresentFail = unusedSegmentPresentFail;
    this.wrongSegmentsRepeatsFail = wrongSegmentsRepeatsFail;
    this.substitutionChar = substitutionChar;
  }

  /** The seven fail flags in the order of SchemaParser.failFlags. */
  public boolean[] getFailFlags() {
    return new boolean[] { valueLengthErrorFail, invalidCharacterInValueFail, wrongValuesRepeatsFail,
      unknownSegmentFail, segmentOutOfOrderFail, unusedSegmentPresentFail, wrongSegmentsRepeatsFail };
  }

  /** Substitution character, or -1 for none. */
  public int getSubstitutionChar() {
    return substitutionChar;
  }
} // end of class EdifactParserConfig
