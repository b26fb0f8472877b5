package com.lanteren.df.edi.schema;

/**
 * Rejects one EDIFACT interchange: thrown by an envelope handler, it makes the parser skip the
 * rest of the interchange and report the syntax error code in the CONTRL's UCI.
 */
public class EdifactInterchangeException extends RuntimeException {
  private final EdifactAcknowledgment.SyntaxError code;

  /**
   * @param code syntax error reported for the interchange, or null for none
   * @param message text of the error
   * @param cause the error behind this one, or null
   */
  public EdifactInterchangeException(EdifactAcknowledgment.SyntaxError code, String message,
      Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  /** Syntax error reported for the interchange, or null. */
  public EdifactAcknowledgment.SyntaxError getCode() {
    return code;
  }
} // end of class EdifactInterchangeException
