package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.X12Constants;

import java.nio.charset.Charset;

/**
 * Settings of an X12 write.
 */
public class X12WriterConfig {
  private final X12Constants.CharacterRestriction characterRestriction;
  private final int substitutionChar;
  private final Charset charset;
  private final String delimiters;
  private final String lineEnding;

  /**
   * @param characterRestriction characters allowed in text
   * @param substitutionChar written in place of a character not allowed, or -1 to fail
   * @param charset character encoding of the output
   * @param delimiters data separator, component separator, repetition separator ('U' for none)
   * and segment terminator
   * @param lineEnding text written after each segment
   */
  public X12WriterConfig(X12Constants.CharacterRestriction characterRestriction,
      int substitutionChar, Charset charset, String delimiters, String lineEnding) {
    if (delimiters == null || delimiters.length() != 4) {
      throw new IllegalArgumentException("Delimiters must be 4 characters: '" + delimiters + "'");
    }
    this.characterRestriction = characterRestriction;
    this.substitutionChar = substitutionChar;
    this.charset = charset;
    this.delimiters = delimiters;
    this.lineEnding = lineEnding == null ? "" : lineEnding;
  }

  X12Constants.CharacterRestriction characterRestriction() { return characterRestriction; }
  int substitutionChar() { return substitutionChar; }
  Charset charset() { return charset; }
  String delimiters() { return delimiters; }
  String lineEnding() { return lineEnding; }
} // end of class X12WriterConfig
