package com.lanteren.df.edi.lexical;

import com.lanteren.df.edi.schema.EdiSchema;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Base of the EDI writers: writes values, separators and segments to an output with the
 * delimiters, character restrictions and substitution character of one interchange.
 */
public abstract class WriterBase {

  /** Text output in the interchange's encoding. */
  protected final Writer writer;
  protected final char dataSeparator;
  protected final char componentSeparator;
  /** Separator of repetitions, or -1 for none. */
  protected final int repetitionSeparator;
  protected final char segmentTerminator;
  /** Text written after each segment terminator, like a line ending. */
  protected final String segmentSeparator;
  /** Character that releases a delimiter in text, or -1 for none. */
  protected final int releaseCharacter;
  /** Character written in place of one not allowed, or -1 to fail instead. */
  protected final int substitutionChar;
  /** Decimal mark written in decimal numbers. */
  protected final char decimalMark;
  /** Characters allowed in text, indexed by character code. */
  protected final boolean[] characterFlags;
  /** Groups written in the current interchange. */
  protected int groupCount;

  /**
   * @param os output
   * @param encoding character encoding of the output
   * @param datasep data element separator
   * @param subsep component separator
   * @param subsubsep sub-component separator, or -1 for none (neither X12 nor EDIFACT has one)
   * @param repsep repetition separator, or -1 for none
   * @param segterm segment terminator
   * @param segsep text written after each segment terminator
   * @param release release character, or -1 for none
   * @param subst substitution character, or -1 to fail on a character not allowed
   * @param decimal decimal mark
   * @param chflags characters allowed in text, by code
   */
  public WriterBase(OutputStream os, Charset encoding, char datasep, char subsep, int subsubsep,
      int repsep, char segterm, String segsep, int release, int subst, char decimal,
      boolean[] chflags) {
    writer = new OutputStreamWriter(os, encoding);
    dataSeparator = datasep;
    componentSeparator = subsep;
    repetitionSeparator = repsep;
    segmentTerminator = segterm;
    segmentSeparator = (segsep == null) ? "" : segsep;
    releaseCharacter = release;
    substitutionChar = subst;
    decimalMark = decimal;
    characterFlags = chflags;
  }

  /** Writes the interchange header. */
  public abstract void init(Map<String,Object> props) throws IOException;

  /** Writes the interchange trailer. */
  public abstract void term(Map<String,Object> props) throws IOException;

  /** Counts one more group in the interchange. */
  public void countGroup() {
    groupCount++;
  }

  /** Flushes the text written to the output. */
  public void flush() throws IOException {
    writer.flush();
  }

  /**
   * Writes one segment: the tag, then each value of the data map by its component key, with
   * repetitions (a List) and composites (a Map) between their separators, trailing empty values
   * left out, then the terminator. Values are formatted by element type and padded to the
   * minimum length; text too long for an element fails.
   */
  public void writeSegment(EdiSchema.Segment segment, Map<String,Object> data) throws IOException {
    List<String> texts = new ArrayList<String>();
    for (EdiSchema.SegmentComponent comp : segment.comps()) {
      texts.add(formatComponent(comp, data.get(comp.key())));
    }
    writer.write(segment.ident());
    for (String text : texts.subList(0, trimmedSize(texts))) {
      writeDataSeparator();
      writer.write(text);
    }
    writeSegmentTerminator();
  }

  /** Number of texts left when the trailing empty ones are dropped. */
  private static int trimmedSize(List<String> texts) {
    int size = texts.size();
    while (size > 0 && texts.get(size - 1).isEmpty()) {
      size--;
    }
    return size;
  }

  /** Joins texts with a separator, trailing empty ones dropped. */
  private static String join(List<String> texts, char separator) {
    StringBuilder builder = new StringBuilder();
    int size = trimmedSize(texts);
    for (int i = 0; i < size; i++) {
      if (i > 0) {
        builder.append(separator);
      }
      builder.append(texts.get(i));
    }
    return builder.toString();
  }

  /** Formats the value of a segment component: repetitions of an element or composite. */
  private String formatComponent(EdiSchema.SegmentComponent comp, Object value) throws IOException {
    if (!(value instanceof List)) {
      return formatSingle(comp, value);
    }
    List<String> texts = new ArrayList<String>();
    for (Object item : (List<?>)value) {
      texts.add(formatSingle(comp, item));
    }
    if (trimmedSize(texts) > 1 && repetitionSeparator < 0) {
      throw new WriteException("no repetition separator for repeated value '" + comp.key() + "'");
    }
    return join(texts, (char)repetitionSeparator);
  }

  /** Formats one occurrence of a simple element or composite. */
  private String formatSingle(EdiSchema.SegmentComponent comp, Object value) throws IOException {
    if (value == null) {
      return "";
    }
    if (comp instanceof EdiSchema.ElementComponent) {
      return formatElement(((EdiSchema.ElementComponent)comp).element(), comp.key(), value);
    }
    if (!(value instanceof Map)) {
      throw new WriteException("expected a Map for composite value '" + comp.key() + "'");
    }
    Map<?,?> map = (Map<?,?>)value;
    List<String> texts = new ArrayList<String>();
    for (EdiSchema.SegmentComponent sub : ((EdiSchema.CompositeComponent)comp).composite().comps()) {
      texts.add(formatSingle(sub, map.get(sub.key())));
    }
    return join(texts, componentSeparator);
  }

  /** Formats an element value by its type, padded to the minimum length and escaped. */
  private String formatElement(EdiSchema.Element element, String key, Object value)
      throws IOException {
    EdiSchema.ElementType type = element.type();
    boolean numeric = type == EdiSchema.ElementType.NUMBER || type == EdiSchema.ElementType.REAL;
    String text;
    if (!numeric || value instanceof String) {
      text = value.toString();
      if (type == EdiSchema.ElementType.ALPHANUMERIC || type == EdiSchema.ElementType.ID
          || type == EdiSchema.ElementType.ALPHA) {
        text = pad(text, element.minLength(), ' ');
      }
    } else {
      BigDecimal number;
      try {
        number = (value instanceof BigDecimal) ? (BigDecimal)value
          : (value instanceof BigInteger) ? new BigDecimal((BigInteger)value)
          : new BigDecimal(value.toString());
      } catch (NumberFormatException e) {
        throw new WriteException("not a number for '" + key + "': " + value);
      }
      if (type == EdiSchema.ElementType.NUMBER) {
        number = number.movePointRight(element.decimals()).setScale(0, RoundingMode.HALF_UP);
      }
      String digits = number.abs().toPlainString();
      int mark = digits.indexOf('.');
      int length = digits.length() - (mark < 0 ? 0 : 1);
      if (length < element.minLength()) {
        digits = pad("", element.minLength() - length, '0') + digits;
      }
      text = (number.signum() < 0 ? "-" : "") + digits.replace('.', decimalMark);
    }
    int length = numeric ? digitCount(text) : text.length();
    if (length > element.maxLength()) {
      throw new WriteException("value too long for '" + key + "': " + text);
    }
    return escape(text);
  }

  /** Number of digits in a text. */
  private static int digitCount(String text) {
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      if (Character.isDigit(text.charAt(i))) {
        count++;
      }
    }
    return count;
  }

  /** Pads text on the right with a character to a length. */
  private static String pad(String text, int length, char chr) {
    StringBuilder builder = new StringBuilder(text);
    while (builder.length() < length) {
      builder.append(chr);
    }
    return builder.toString();
  }

  /** Text with delimiters released or substituted and characters not allowed substituted. */
  private String escape(String text) throws WriteException {
    StringBuilder builder = new StringBuilder(text.length());
    for (int i = 0; i < text.length(); i++) {
      char chr = text.charAt(i);
      if (chr == dataSeparator || chr == componentSeparator || chr == repetitionSeparator
          || chr == segmentTerminator || chr == releaseCharacter) {
        if (releaseCharacter >= 0) {
          builder.append((char)releaseCharacter).append(chr);
        } else if (substitutionChar >= 0) {
          builder.append((char)substitutionChar);
        } else {
          throw new WriteException("delimiter character '" + chr + "' in text '" + text + "'");
        }
      } else if (characterFlags != null
          && (chr >= characterFlags.length || !characterFlags[chr])) {
        if (substitutionChar < 0) {
          throw new WriteException("character '" + chr + "' not allowed in text '" + text + "'");
        }
        builder.append((char)substitutionChar);
      } else {
        builder.append(chr);
      }
    }
    return builder.toString();
  }

  protected void writeDataSeparator() throws IOException {
    writer.write(dataSeparator);
  }

  protected void writeComponentSeparator() throws IOException {
    writer.write(componentSeparator);
  }

  /** Writes the segment terminator and the segment separator. */
  protected void writeSegmentTerminator() throws IOException {
    writer.write(segmentTerminator);
    writer.write(segmentSeparator);
  }

  /** Gets a value that must be present. */
  protected Object getRequired(String key, Map<String,Object> props) throws WriteException {
    Object value = props.get(key);
    if (value == null) {
      throw new WriteException("missing required value for property '" + key + "'");
    }
    return value;
  }

  /**
   * Writes the text of a property, or the default when it is absent (failing when both are null),
   * padded with spaces to the minimum length, then a data separator.
   */
  protected void writeProperty(String key, Map<String,Object> props, String dflt, int minl,
      int maxl) throws IOException {
    Object value = props.get(key);
    String text = (value == null) ? dflt : value.toString();
    if (text == null) {
      throw new WriteException("missing required value for property '" + key + "'");
    }
    if (text.length() > maxl) {
      throw new WriteException("value too long for property '" + key + "': " + text);
    }
    writeText(pad(text, minl, ' '));
    writeDataSeparator();
  }

  /** Writes text padded with spaces to the minimum length; longer than the maximum fails. */
  protected void writeAlphaNumeric(String text, int minl, int maxl) throws IOException {
    if (text.length() > maxl) {
      throw new WriteException("value too long: " + text);
    }
    writeText(pad(text, minl, ' '));
  }

  /** Writes a number padded with zeros to the minimum length; longer than the maximum fails. */
  protected void writeInt(int value, int minl, int maxl) throws IOException {
    String digits = Long.toString(Math.abs((long)value));
    if (digits.length() > maxl) {
      throw new WriteException("number too long: " + value);
    }
    writer.write((value < 0 ? "-" : "") + pad("", minl - digits.length(), '0') + digits);
  }

  /** Writes a date as YYMMDD when the maximum length is 6, else CCYYMMDD. */
  protected void writeDate(Calendar cal, int minl, int maxl) throws IOException {
    String text = String.format("%04d%02d%02d", cal.get(Calendar.YEAR),
      cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    writer.write((maxl == 6) ? text.substring(2) : text);
  }

  /** Writes a time of day given in milliseconds as HHMM, or HHMMSS when the minimum is 6. */
  protected void writeTime(int millis, int minl, int maxl) throws IOException {
    int seconds = millis / 1000;
    String text = String.format("%02d%02d", seconds / 3600, (seconds / 60) % 60);
    writer.write((minl >= 6) ? text + String.format("%02d", seconds % 60) : text);
  }

  /**
   * Writes text: a delimiter in it is preceded by the release character, or replaced by the
   * substitution character when there is none; a character not allowed is replaced by the
   * substitution character; with neither, it fails.
   */
  protected void writeText(String text) throws IOException {
    writer.write(escape(text));
  }
} // end of class WriterBase
