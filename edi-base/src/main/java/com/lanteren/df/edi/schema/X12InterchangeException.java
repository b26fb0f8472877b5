package com.lanteren.df.edi.schema;

/**
 * Thrown by an envelope handler to reject one interchange: the parser skips to its IEA, records
 * the error and answers with a TA1 carrying the note code.
 */
public class X12InterchangeException extends RuntimeException {
  private final X12Acknowledgment.InterchangeNoteCode code;

  /**
   * @param code TA1 note code, or null for none
   */
  public X12InterchangeException(X12Acknowledgment.InterchangeNoteCode code, String message,
      Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  /** TA1 note code, or null. */
  public X12Acknowledgment.InterchangeNoteCode getCode() {
    return code;
  }
} // end of class X12InterchangeException
