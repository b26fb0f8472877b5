package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.X12Constants;

/**
 * Settings of an X12 parse, given by the envelope handler for an interchange or a group: which
 * kinds of data error reject a set, the acknowledgments generated and the characters allowed.
 */
public class X12ParserConfig {
  private final boolean[] failFlags;
  private final boolean reportSegmentErrors;
  private final boolean generate999Acks;
  private final int maxErrors;
  private final X12Constants.CharacterRestriction characterRestriction;

  /**
   * @param reportSegmentErrors list segment and element errors in the acknowledgments (AK3/AK4
   * or IK3/IK4)
   * @param generate999Acks generate 999 instead of 997 acknowledgments
   * @param maxErrors number of data errors over which a set is rejected, or -1 for no cap
   * @param characterRestriction characters allowed in text values, or null for any
   */
  public X12ParserConfig(boolean valueLengthErrorFail, boolean invalidCharacterInValueFail,
      boolean wrongValuesRepeatsFail, boolean unknownsSegmentFail, boolean segmentOutOfOrderFail,
      boolean unusedSegmentPresentFail, boolean wrongSegmentsRepeatsFail,
      boolean reportSegmentErrors, boolean generate999Acks, int maxErrors,
      X12Constants.CharacterRestriction characterRestriction) {
    this.failFlags = new boolean[] { valueLengthErrorFail, invalidCharacterInValueFail,
      wrongValuesRepeatsFail, unknownsSegmentFail, segmentOutOfOrderFail,
      unusedSegmentPresentFail, wrongSegmentsRepeatsFail };
    this.reportSegmentErrors = reportSegmentErrors;
    this.generate999Acks = generate999Acks;
    this.maxErrors = maxErrors;
    this.characterRestriction = characterRestriction;
  }

  /** The seven fail flags in the order of SchemaParser.failFlags. */
  boolean[] failFlags() { return failFlags.clone(); }
  boolean reportSegmentErrors() { return reportSegmentErrors; }
  boolean generate999Acks() { return generate999Acks; }
  int maxErrors() { return maxErrors; }
  X12Constants.CharacterRestriction characterRestriction() { return characterRestriction; }
} // end of class X12ParserConfig
