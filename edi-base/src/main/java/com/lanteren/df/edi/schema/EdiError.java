package com.lanteren.df.edi.schema;

/**
 * A data error found while parsing a set or message against its structure.
 */
public class EdiError {

  /**
   * Kinds of data errors. Each of the first seven groups follows one parser flag that decides
   * whether the error rejects the set or message; missing mandatory values and segments always do.
   */
  public static enum ErrorKind {
    /** value length flag */
    TOO_SHORT, TOO_LONG,
    /** invalid character flag */
    INVALID_CHARACTER, INVALID_VALUE,
    /** values repeats flag */
    TOO_MANY_REPETITIONS, TOO_MANY_VALUES, TOO_MANY_COMPONENTS,
    /** unknown segment flag */
    UNKNOWN_SEGMENT,
    /** segment out of order flag */
    OUT_OF_ORDER,
    /** unused segment flag */
    UNUSED_SEGMENT,
    /** segment repeats flag */
    TOO_MANY_SEGMENTS, TOO_MANY_LOOPS,
    /** always fatal */
    MISSING_VALUE, MISSING_SEGMENT
  }

  private final ErrorKind kind;
  private final String segmentTag;
  private final int segmentNumber;
  private final int elementPosition;
  private final int componentPosition;
  private final int repetition;
  private final boolean fatal;
  private final String text;

  public EdiError(ErrorKind kind, String segmentTag, int segmentNumber, int elementPosition,
      int componentPosition, int repetition, boolean fatal, String text) {
    this.kind = kind;
    this.segmentTag = segmentTag;
    this.segmentNumber = segmentNumber;
    this.elementPosition = elementPosition;
    this.componentPosition = componentPosition;
    this.repetition = repetition;
    this.fatal = fatal;
    this.text = text;
  }

  public ErrorKind getKind() { return kind; }
  /** Tag of the segment in error. */
  public String getSegmentTag() { return segmentTag; }
  /** Position of the segment in its set or message, the header being 1. */
  public int getSegmentNumber() { return segmentNumber; }
  /** Position of the element in its segment from 1, or 0 for a segment error. */
  public int getElementPosition() { return elementPosition; }
  /** Position of the component in its composite from 1, or 0. */
  public int getComponentPosition() { return componentPosition; }
  /** Repetition of the element from 1, or 0. */
  public int getRepetition() { return repetition; }
  /** Whether the error rejects the set or message. */
  public boolean isFatal() { return fatal; }
  public String getText() { return text; }

  @Override
  public String toString() {
    return kind + " at " + segmentTag + " (segment " + segmentNumber
      + (elementPosition > 0 ? ", element " + elementPosition : "")
      + (componentPosition > 0 ? ", component " + componentPosition : "") + "): " + text;
  }
} // end of class EdiError
