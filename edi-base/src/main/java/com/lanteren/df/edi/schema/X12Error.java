package com.lanteren.df.edi.schema;

/**
 * An error found in an X12 interchange: where it is, its X12 code and whether it rejected the
 * interchange, group or set it belongs to.
 */
public class X12Error {

  /** Level of the envelope an error belongs to. */
  public static enum Level {
    INTERCHANGE, GROUP, SET
  }

  private final Level level;
  private final String segmentTag;
  private final int segmentNumber;
  private final int elementPosition;
  private final int componentPosition;
  private final int repetition;
  private final String errorCode;
  private final String errorText;
  private final boolean fatal;
  private final Integer interchangeControlNumber;
  private final Integer groupControlNumber;
  private final String setControlNumber;

  public X12Error(Level level, String segmentTag, int segmentNumber, int elementPosition,
      int componentPosition, int repetition, String errorCode, String errorText, boolean fatal,
      Integer interchangeControlNumber, Integer groupControlNumber, String setControlNumber) {
    this.level = level;
    this.segmentTag = segmentTag;
    this.segmentNumber = segmentNumber;
    this.elementPosition = elementPosition;
    this.componentPosition = componentPosition;
    this.repetition = repetition;
    this.errorCode = errorCode;
    this.errorText = errorText;
    this.fatal = fatal;
    this.interchangeControlNumber = interchangeControlNumber;
    this.groupControlNumber = groupControlNumber;
    this.setControlNumber = setControlNumber;
  }

  public Level getLevel() { return level; }
  /** Tag of the segment in error, or null. */
  public String getSegmentTag() { return segmentTag; }
  /**
   * Position of the segment: in its set (ST being 1) for a set error, else in the interchange
   * (ISA being 1).
   */
  public int getSegmentNumber() { return segmentNumber; }
  /** Position of the element in its segment from 1, or 0. */
  public int getElementPosition() { return elementPosition; }
  /** Position of the component in its composite from 1, or 0. */
  public int getComponentPosition() { return componentPosition; }
  /** Repetition of the element from 1, or 0. */
  public int getRepetition() { return repetition; }
  /**
   * X12 code: the TA1 note code of an interchange error, the AK9 code of a group error, and for a
   * set error the AK5 code, or the AK3 segment code or AK4 element code of a data error. A value
   * error in a GS has the AK4 element code.
   */
  public String getErrorCode() { return errorCode; }
  public String getErrorText() { return errorText; }
  /** Whether the error rejects its interchange, group or set. */
  public boolean isFatal() { return fatal; }
  public Integer getInterchangeControlNumber() { return interchangeControlNumber; }
  /** Control number of the group, or null for an interchange error. */
  public Integer getGroupControlNumber() { return groupControlNumber; }
  /** Control number of the set, or null for an interchange or group error. */
  public String getSetControlNumber() { return setControlNumber; }

  @Override
  public String toString() {
    return level + " error " + errorCode + (segmentTag == null ? "" : " at " + segmentTag
      + " (segment " + segmentNumber + (elementPosition > 0 ? ", element " + elementPosition : "")
      + (componentPosition > 0 ? ", component " + componentPosition : "") + ")")
      + (fatal ? " rejects: " : ": ") + errorText;
  }
} // end of class X12Error
