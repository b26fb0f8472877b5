package com.lanteren.df.edi.lexical;

import com.lanteren.df.edi.schema.EdifactSchemaDefs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Map;

/**
 * Writes an EDIFACT interchange: the UNA when asked for, the UNB and UNZ from their values (the
 * components of a composite in a Map under its key), and the segments between them.
 */
public class EdifactWriter extends WriterBase {
  private final boolean writeUNA;

  /**
   * @param os output
   * @param encoding encoding of the output
   * @param datasep data element separator
   * @param subsep component separator
   * @param repsep repetition separator, or -1 for none
   * @param segterm segment terminator
   * @param segsep text written after each segment
   * @param release release character, or -1 for none
   * @param subst substitution character, or -1 to fail on a character not allowed
   * @param decimal decimal mark
   * @param chflags characters allowed in text, by code, or null for any
   * @param writeUNA whether the interchange starts with a UNA giving the delimiters
   */
  public EdifactWriter(OutputStream os, Charset encoding, char datasep, char subsep, int repsep,
      char segterm, String segsep, int release, int subst, char decimal, boolean[] chflags,
      boolean writeUNA) {
    super(os, encoding, datasep, subsep, -1, repsep, segterm, segsep, release, subst, decimal,
      chflags);
    this.writeUNA = writeUNA;
  }

  /** Writes the UNA, when asked for, and the UNB. */
  @Override
  public void init(Map<String,Object> props) throws IOException {
    if (writeUNA) {
      // UNA order: component, data, decimal mark, release, repetition (space for none), terminator.
      writer.write("UNA");
      writer.write(componentSeparator);
      writer.write(dataSeparator);
      writer.write(decimalMark);
      writer.write(releaseCharacter < 0 ? ' ' : (char)releaseCharacter);
      writer.write(repetitionSeparator < 0 ? ' ' : (char)repetitionSeparator);
      writeSegmentTerminator();
    }
    writeSegment(EdifactSchemaDefs.UNBSegment(), props);
  }

  /** Writes the UNZ. */
  @Override
  public void term(Map<String,Object> props) throws IOException {
    writeSegment(EdifactSchemaDefs.UNZSegment(), props);
  }
} // end of class EdifactWriter
