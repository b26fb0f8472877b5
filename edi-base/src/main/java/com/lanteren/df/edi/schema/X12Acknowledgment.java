/*
 * Gathers the X12 acknowledgment codes and the structures used to write acknowledgments. The three
 * enums pair each code string with its standard description, and the static accessors each return
 * one fixed constant. The TA1 segment is built in code when the class loads. The 997 and 999
 * structures are instead read lazily from a schema resource: trans997 and trans999 both go through
 * ackSchema, which loads the resource on the first call and then serves every later call from the
 * shared static field.
 */
package com.lanteren.df.edi.schema;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * X12 acknowledgments: the 997 and 999 functional acknowledgment structures, the TA1 interchange
 * acknowledgment segment, and the standard X12 codes that they carry.
 */
public class X12Acknowledgment {

  /** TA1 interchange note codes (TA105). */
  public static enum InterchangeNoteCode {
    /**
     * Codes are kept as strings because their width and leading zeros matter, as in "000", and
     * they are not consecutive, so ordinal() does not give the code.
     */
    NO_ERROR("000", "No error"),
    CONTROL_NUMBER_MISMATCH("001",
      "Interchange control number in header and trailer do not match"),
    INVALID_DATE("014", "Invalid interchange date value"),
    INVALID_TIME("015", "Invalid interchange time value"),
    INVALID_CONTROL_NUMBER("018", "Invalid interchange control number value"),
    INVALID_GROUP_COUNT("021", "Invalid number of included groups value"),
    PREMATURE_END("023", "Improper (premature) end-of-file"),
    INVALID_CONTENT("024", "Invalid interchange content"),
    DUPLICATE_NUMBER("025", "Duplicate interchange control number");

    /**
     * The value written into the acknowledgment; text is only the human-readable description.
     */
    public final String code;
    public final String text;

    private InterchangeNoteCode(String code, String text) {
      this.code = code;
      this.text = text;
    }
  }

  /** Functional group syntax error codes (AK905). */
  public static enum GroupSyntaxError {
    /**
     * Codes in this enum are not zero-padded and have gaps, so look a constant up by its code
     * field, never by its position.
     */
    VERSION_NOT_SUPPORTED("2", "Functional group version not supported"),
    TRAILER_MISSING("3", "Functional group trailer missing"),
    CONTROL_NUMBER_MISMATCH("4", "Group control number in header and trailer do not agree"),
    SET_COUNT_MISMATCH("5", "Number of included transaction sets does not match actual count"),
    CONTROL_NUMBER_NOT_UNIQUE("19",
      "Functional group control number not unique within interchange");

    public final String code;
    public final String text;

    private GroupSyntaxError(String code, String text) {
      this.code = code;
      this.text = text;
    }
  }

  /** Transaction set syntax error codes (AK502, IK502). */
  public static enum SetSyntaxError {
    NOT_SUPPORTED("1", "Transaction set not supported"),
    TRAILER_MISSING("2", "Transaction set trailer missing"),
    CONTROL_NUMBER_MISMATCH("3",
      "Transaction set control number in header and trailer do not match"),
    SEGMENT_COUNT_MISMATCH("4", "Number of included segments does not match actual count"),
    SEGMENTS_IN_ERROR("5", "One or more segments in error"),
    INVALID_IDENTIFIER("6", "Missing or invalid transaction set identifier"),
    INVALID_CONTROL_NUMBER("7", "Missing or invalid transaction set control number"),
    NOT_IN_GROUP("18", "Transaction set not in functional group"),
    CONTROL_NUMBER_NOT_UNIQUE("23",
      "Transaction set control number not unique within the functional group");

    public final String code;
    public final String text;

    private SetSyntaxError(String code, String text) {
      this.code = code;
      this.text = text;
    }
  }

  /** Duplicate interchange control number. */
  public static InterchangeNoteCode InterchangeDuplicateNumber() {
    // These accessors return constants directly, with no lookup or allocation, so repeated calls
    // give the same enum instance.
    return InterchangeNoteCode.DUPLICATE_NUMBER;
  }

  /** Group control number already used. */
  public static GroupSyntaxError GroupControlNumberError() {
    return GroupSyntaxError.CONTROL_NUMBER_NOT_UNIQUE;
  }

  public static GroupSyntaxError NotSupportedGroupVersion() {
    return GroupSyntaxError.VERSION_NOT_SUPPORTED;
  }

  /** Transaction set control number already used. */
  public static SetSyntaxError BadTransactionSetControl() {
    return SetSyntaxError.CONTROL_NUMBER_NOT_UNIQUE;
  }

  public static SetSyntaxError NotSupportedTransaction() {
    return SetSyntaxError.NOT_SUPPORTED;
  }

  public static SetSyntaxError SetNotInGroup() {
    return SetSyntaxError.NOT_IN_GROUP;
  }

  /**
   * Five mandatory elements with fixed lengths: a 9-digit NUMBER control number, a 6-character
   * date, a 4-character time, a 1-character acknowledgment code and a 3-character note code.
   */
  private static final EdiSchema.Segment TA1 = X12SchemaDefs.segment("TA1",
    "Interchange Acknowledgment",
    X12SchemaDefs.element("I12", "Interchange Control Number", EdiSchema.ElementType.NUMBER, 9, 9,
      "M"),
    X12SchemaDefs.element("I08", "Interchange Date", EdiSchema.ElementType.DATE, 6, 6, "M"),
    X12SchemaDefs.element("I09", "Interchange Time", EdiSchema.ElementType.TIME, 4, 4, "M"),
    X12SchemaDefs.element("I17", "Interchange Acknowledgment Code", EdiSchema.ElementType.ID, 1,
      1, "M"),
    X12SchemaDefs.element("I18", "Interchange Note Code", EdiSchema.ElementType.ID, 3, 3, "M"));

  /** The 997 and 999 structures, read once from the schema beside this class. */
  private static EdiSchema ackSchema;

  public static EdiSchema.Segment segTA1() {
    return TA1;
  }

  /** The 997 Functional Acknowledgment (group FA). */
  public static EdiSchema.Structure trans997() {
    // Every call goes through ackSchema(), so the first call to either method pays for reading the
    // schema file.
    return ackSchema().structures().apply("997");
  }

  /** The 999 Implementation Acknowledgment (group FA). */
  public static EdiSchema.Structure trans999() {
    return ackSchema().structures().apply("999");
  }

  /**
   * Synchronized so that threads making the first call at the same time read the resource only
   * once. If the read fails, the field stays null, and the next call tries again.
   */
  private static synchronized EdiSchema ackSchema() {
    if (ackSchema == null) {
      YamlReader reader = new YamlReader();
      // try-with-resources closes the stream even when loadYaml throws.
      try (InputStream is = reader.findSchema("/com/lanteren/df/edi/schema/x12-acks.esl", new String[0])) {
        // Decodes as UTF-8 explicitly, so the result does not depend on the platform's default
        // charset.
        ackSchema = reader.loadYaml(new InputStreamReader(is, Charset.forName("UTF-8")), new String[0]);
      } catch (IOException e) {
        // Wrapped as an unchecked exception so trans997 and trans999 need no throws clause, at the
        // cost of failing at first use rather than at startup.
        throw new IllegalStateException("Could not read acknowledgment schema x12-acks.esl", e);
      }
    }
    return ackSchema;
  }
} // end of class X12Acknowledgment
