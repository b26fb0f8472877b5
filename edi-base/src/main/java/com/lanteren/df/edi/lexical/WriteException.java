package com.lanteren.df.edi.lexical;

import java.io.IOException;

/**
 * Error in the data given to a writer, such as a missing required value.
 */
public class WriteException extends IOException {
  public WriteException(String message) {
    super(message);
  }
} // end of class WriteException
