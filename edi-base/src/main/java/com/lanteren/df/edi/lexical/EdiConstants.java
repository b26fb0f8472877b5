package com.lanteren.df.edi.lexical;

import java.nio.charset.Charset;

/**
 * Constants shared by the EDI forms.
 */
public class EdiConstants {
  /** Seven-bit ASCII, the character set of X12 and of the EDIFACT levels A and B. */
  public static final Charset ASCII_CHARSET = Charset.forName("US-ASCII");
} // end of class EdiConstants
