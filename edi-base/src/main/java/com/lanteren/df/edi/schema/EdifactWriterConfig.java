package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.EdifactConstants;

import java.nio.charset.Charset;

/**
 * Settings for writing an EDIFACT interchange.
 */
public class EdifactWriterConfig {
  private final EdifactConstants.SyntaxIdentifier syntaxIdentifier;
  private final EdifactConstants.SyntaxVersion syntaxVersion;
  private final boolean enforceCharacterSet;
  private final boolean releaseDelimiters;
  private final int substitutionChar;
  private final char decimalMark;
  private final Charset charset;
  private final String delimiters;
  private final String lineEnding;
  private final boolean forceUNA;

  /**
   * @param syntaxIdentifier syntax identifier written in the UNB
   * @param syntaxVersion syntax version written in the UNB
   * @param enforceCharacterSet text is limited to the characters of the syntax identifier (level
   * A or B); otherwise only to those the charset can encode
   * @param releaseDelimiters a delimiter in text is written after the release character;
   * otherwise it is replaced by the substitution character
   * @param substitutionChar character written in place of one not allowed, or -1 to fail
   * @param decimalMark decimal mark of decimal numbers, given in the UNA
   * @param charset encoding of the output, or null for that of the syntax identifier
   * @param delimiters data separator, component separator, repetition separator (space or NUL
   * for none), segment terminator and release character (space for none), or null for the
   * standard ones of the syntax version
   * @param lineEnding text written after each segment
   * @param forceUNA write the UNA even with the standard delimiters
   */
  public EdifactWriterConfig(EdifactConstants.SyntaxIdentifier syntaxIdentifier,
      EdifactConstants.SyntaxVersion syntaxVersion, boolean enforceCharacterSet,
      boolean releaseDelimiters, int substitutionChar, char decimalMark, Charset charset,
      String delimiters, String lineEnding, boolean forceUNA) {
    this.syntaxIdentifier = syntaxIdentifier;
    this.syntaxVersion = syntaxVersion;
    this.enforceCharacterSet = enforceCharacterSet;
    this.releaseDelimiters = releaseDelimiters;
    this.substitutionChar = substitutionChar;
    this.decimalMark = decimalMark;
    this.charset = charset;
    this.delimiters = delimiters;
    this.lineEnding = lineEnding;
    this.forceUNA = forceUNA;
  }

  public EdifactConstants.SyntaxIdentifier getSyntaxIdentifier() { return syntaxIdentifier; }
  public EdifactConstants.SyntaxVersion getSyntaxVersion() { return syntaxVersion; }
  public boolean isEnforceCharacterSet() { return enforceCharacterSet; }
  public boolean isReleaseDelimiters() { return releaseDelimiters; }
  public int getSubstitutionChar() { return substitutionChar; }
  public char getDecimalMark() { return decimalMark; }
  public Charset getCharset() { return charset; }
  public String getDelimiters() { return delimiters; }
  public String getLineEnding() { return lineEnding; }
  public boolean isForceUNA() { return forceUNA; }
} // end of class EdifactWriterConfig
