package com.lanteren.df.edi.lexical;

/**
 * Error that stops the whole parse of an input.
 */
public class LexicalException extends Exception {
  public LexicalException(String message) {
    super(message);
  }
} // end of class LexicalException
