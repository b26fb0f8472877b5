package com.lanteren.df.edi.lexical;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Splits text into segments with the delimiters of an interchange. It reads one character at a
 * time and never past a segment terminator, so the caller can go on reading the same Reader after
 * any segment (a new X12 ISA, say) and start a new lexer with other delimiters.
 */
public class EdiLexer {
  private final Reader reader;
  private final char dataSeparator;
  private final char componentSeparator;
  private final int repetitionSeparator;
  private final char segmentTerminator;
  private final int releaseCharacter;

  /**
   * @param reader input text
   * @param dataSeparator separates the elements of a segment, and the tag from the first
   * @param componentSeparator separates the components of a composite
   * @param repetitionSeparator separates repetitions of an element, or -1 for none
   * @param segmentTerminator ends each segment
   * @param releaseCharacter makes the next character plain text, or -1 for none
   */
  public EdiLexer(Reader reader, char dataSeparator, char componentSeparator,
      int repetitionSeparator, char segmentTerminator, int releaseCharacter) {
    this.reader = reader;
    this.dataSeparator = dataSeparator;
    this.componentSeparator = componentSeparator;
    this.repetitionSeparator = repetitionSeparator;
    this.segmentTerminator = segmentTerminator;
    this.releaseCharacter = releaseCharacter;
  }

  /**
   * Reads the next segment. Carriage returns and line feeds before a segment are skipped.
   * @return the segment, or null at the end of the input
   * @throws LexicalException when the input ends inside a segment
   */
  public SegmentToken next() throws IOException, LexicalException {
    int chr = reader.read();
    while (chr == '\r' || chr == '\n') {
      chr = reader.read();
    }
    if (chr < 0) {
      return null;
    }
    StringBuilder text = new StringBuilder();
    String tag = null;
    List<List<List<String>>> values = new ArrayList<List<List<String>>>();
    List<List<String>> element = new ArrayList<List<String>>();
    List<String> repetition = new ArrayList<String>();
    while (true) {
      if (chr < 0) {
        throw new LexicalException("Input ends inside segment "
          + (tag == null ? text.toString() : tag));
      }
      if (chr == releaseCharacter) {
        chr = reader.read();
        if (chr < 0) {
          continue;
        }
        text.append((char)chr);
      } else if (chr == dataSeparator || chr == segmentTerminator) {
        if (tag == null) {
          tag = text.toString();
        } else {
          repetition.add(text.toString());
          element.add(repetition);
          values.add(element);
          element = new ArrayList<List<String>>();
          repetition = new ArrayList<String>();
        }
        text.setLength(0);
        if (chr == segmentTerminator) {
          return new SegmentToken(tag, values);
        }
      } else if (tag != null && chr == componentSeparator) {
        repetition.add(text.toString());
        text.setLength(0);
      } else if (tag != null && chr == repetitionSeparator) {
        repetition.add(text.toString());
        element.add(repetition);
        repetition = new ArrayList<String>();
        text.setLength(0);
      } else {
        text.append((char)chr);
      }
      chr = reader.read();
    }
  }
} // end of class EdiLexer
