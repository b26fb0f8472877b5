/*
 * Reads X12 input as a stream of interchanges, taking each interchange's delimiters from its
 * fixed-width ISA and lexing the rest into segments. Segments pass through handleSegment into
 * start and end methods for groups and sets, which keep the interchange, group and set being read
 * in fields and ask the envelope handler at each ISA, GS and ST. Accepted sets and group
 * acknowledgments stay pending until the IEA checks pass, then go into the shared result
 * collections, while errors are recorded as soon as they are found. useConfig must run before each
 * GS and ST is parsed, so the inherited parser flags match that envelope's config.
 */
package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.EdiLexer;
import com.lanteren.df.edi.lexical.LexicalException;
import com.lanteren.df.edi.lexical.SegmentToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * Parses one or more X12 interchanges (ISA, optional TA1s, GS, ST..SE, GE, IEA) into a data map.
 * The delimiters of each interchange come from its fixed-width ISA. The envelope handler checks
 * each ISA, GS and ST and says how to go on; the sets are parsed with the structures it gives, and
 * the envelope counts and control numbers are checked. Only accepted sets of accepted groups and
 * interchanges go into the result, with every error found, a 997 or 999 for each group and a TA1
 * for each interchange that asks for one or is rejected or has envelope errors.
 */
public class X12InterchangeParser extends SchemaParser {

  /** Offsets of the data separators in the fixed-width ISA. */
  private static final int[] ISA_SEPARATORS =
    { 3, 6, 17, 20, 31, 34, 50, 53, 69, 76, 81, 83, 89, 99, 101, 103 };
  /**
   * ISA through ISA16 plus the segment terminator: ISA16, the component separator, is at index 104
   * and the terminator at index 105.
   */
  private static final int ISA_LENGTH = 106;

  /** Used until the envelope handler gives a config: nothing but missing data is fatal. */
  private static final X12ParserConfig DEFAULT_CONFIG = new X12ParserConfig(false, false, false,
    false, false, false, false, false, false, -1, null);

  /**
   * Nothing is read until parse, which wraps it in a buffered reader.
   */
  private final InputStream stream;
  private final Charset charset;
  private final X12EnvelopeHandler handler;

  /**
   * Delimiters of the first interchange only, as data, component, repetition (or 'U' when there is
   * none) and segment terminator; later interchanges do not change it.
   */
  private String delimiters;
  /**
   * Committed sets, keyed by version key (such as v005010), then by set identifier, to a list of
   * set maps in input order.
   */
  private final Map<String,Object> transactions = new LinkedHashMap<String,Object>();
  /**
   * Errors of every level from every interchange, added when found, so errors of interchanges
   * rejected later stay in it.
   */
  private final List<X12Error> errors = new ArrayList<X12Error>();
  /**
   * Filled from pendingAcks only when an interchange passes its IEA checks.
   */
  private final List<Map<String,Object>> functionalAcks = new ArrayList<Map<String,Object>>();
  private final List<Map<String,Object>> ta1Generated = new ArrayList<Map<String,Object>>();
  /**
   * TA1 segments found before the first GS of an interchange.
   */
  private final List<Map<String,Object>> ta1Received = new ArrayList<Map<String,Object>>();

  /* State of the interchange being read. */
  private Map<String,Object> isaValues;
  /**
   * Raw ISA09 and ISA10 text, kept because the parsed values are absent when invalid, and the TA1
   * echoes what was received.
   */
  private String isaDate;
  private String isaTime;
  /**
   * Null when ISA13 is not nine digits; the IEA02 check then fails and TA101 is left out.
   */
  private Integer interchangeNumber;
  /**
   * DEFAULT_CONFIG unless the handler answered the ISA with a config.
   */
  private X12ParserConfig interchangeConfig;
  /**
   * Once true, segments up to the IEA are skipped and nothing pending is committed.
   */
  private boolean interchangeRejected;
  /** TA1 note code: of the first interchange error, or of the exception that rejected it. */
  private X12Acknowledgment.InterchangeNoteCode interchangeCode;
  /**
   * Interchange-level errors only; the same list is put into isaValues under the error key.
   */
  private List<X12Error> interchangeErrors;
  /** Accepted sets of accepted groups, as version key, set id and set map. */
  private List<Object[]> pendingSets;
  /**
   * Acknowledgments of groups ended so far, committed together with pendingSets.
   */
  private List<Map<String,Object>> pendingAcks;
  /**
   * GS segments seen, rejected groups included; compared with IEA01, and a TA1 is only taken as
   * received while it is zero.
   */
  private int groupsReceived;
  /** Number of the current segment in the interchange, the ISA being 1. */
  private int segmentNumber;
  /** The group being read, or null. */
  private Group group;
  /** The set being read, or null. */
  private TransactionSet set;

  /** State of a group being read. */
  private static class Group {
    /**
     * Parsed GS values; the group's error list is added under the error key once the GS is
     * handled.
     */
    Map<String,Object> values;
    /**
     * GS control number when it parsed as an Integer, else null, which rejects the group.
     */
    Integer number;
    /**
     * The interchange config unless the handler answered the GS with its own.
     */
    X12ParserConfig config;
    boolean rejected;
    /** AK9 syntax error codes. */
    final List<String> codes = new ArrayList<String>();
    final List<X12Error> errors = new ArrayList<X12Error>();
    /** Accepted sets, as version key, set id and set map. */
    final List<Object[]> sets = new ArrayList<Object[]>();
    /** AK2 loops of the acknowledgment. */
    final List<Map<String,Object>> responses = new ArrayList<Map<String,Object>>();
    /**
     * ST segments seen, rejected sets included; checked against GE01 and reported as AK903.
     */
    int received;
    /**
     * Sets that passed; AK904 reports zero instead when the group itself is rejected.
     */
    int accepted;
    /**
     * True when any accepted set carries errors, which turns an AK901 of A into E.
     */
    boolean acceptedWithErrors;
  }

  /** State of a set being read. */
  private static class TransactionSet {
    /**
     * Kept so badData can read received values of the ST, set segment number 1.
     */
    SegmentToken headerToken;
    Map<String,Object> header;
    /**
     * ST02 as text, compared with SE02 and reported in errors and in AK202.
     */
    String controlNumber;
    /**
     * Set from the handler's answer to the ST; stays null for a rejected ST, so its body is not
     * parsed.
     */
    EdiSchema.Structure structure;
    /**
     * Segments between ST and SE; body index i is set segment number i + 2.
     */
    final List<SegmentToken> body = new ArrayList<SegmentToken>();
    boolean rejected;
    /** AK5 syntax error codes. */
    final List<String> codes = new ArrayList<String>();
    final List<X12Error> errors = new ArrayList<X12Error>();
    /**
     * Errors from parsing the ST and the body, turned into set-level X12Errors in endSet.
     */
    final List<EdiError> dataErrors = new ArrayList<EdiError>();
  }

  /**
   * @param stream the interchanges
   * @param charset character encoding of the input
   * @param handler checks the envelopes
   */
  public X12InterchangeParser(InputStream stream, Charset charset, X12EnvelopeHandler handler) {
    this.stream = stream;
    this.charset = charset;
    this.handler = handler;
  }

  /**
   * Parses the input to its end.
   * @return the data map, or a Failure when the input cannot be read as X12, a handler throws
   * a LexicalException, or anything else goes wrong
   */
  public Try<Map<String,Object>> parse() {
    // Any exception, lexical, IO or from the handler, ends the whole parse as a Failure, and
    // results of earlier interchanges are not returned.
    try {
      Reader reader = new BufferedReader(new InputStreamReader(stream, charset));
      // parseInterchange returns false only at the end of input, so an empty input, or one of CR
      // and LF alone, finds no interchange.
      boolean found = false;
      while (parseInterchange(reader)) {
        found = true;
      }
      if (!found) {
        throw new LexicalException("No X12 interchange found in the input");
      }
      Map<String,Object> result = new LinkedHashMap<String,Object>();
      result.put(SchemaJavaValues.delimiterCharacters(), delimiters);
      result.put(X12SchemaDefs.transactionsMap(), transactions);
      result.put(SchemaJavaValues.errorListKey(), errors);
      result.put(SchemaJavaValues.functionalAcksGenerated(), functionalAcks);
      result.put(SchemaJavaValues.interchangeAcksGenerated(), ta1Generated);
      result.put(SchemaJavaValues.interchangeAcksReceived(), ta1Received);
      return new Success<Map<String,Object>>(result);
    } catch (Exception e) {
      return new Failure<Map<String,Object>>(e);
    }
  }

  /**
   * Reads one interchange, from its ISA through its IEA.
   * @return false at the end of the input
   */
  private boolean parseInterchange(Reader reader) throws IOException, LexicalException {
    // Line breaks between interchanges are skipped; any other character, such as a space, is taken
    // as the start of the ISA and then fails the tag check.
    int chr = reader.read();
    while (chr == '\r' || chr == '\n') {
      chr = reader.read();
    }
    if (chr < 0) {
      return false;
    }
    // The ISA is read by its fixed width rather than lexed, because the delimiters are only known
    // once it has been read.
    char[] isa = new char[ISA_LENGTH];
    isa[0] = (char)chr;
    for (int i = 1; i < ISA_LENGTH; i++) {
      chr = reader.read();
      if (chr < 0) {
        throw new LexicalException("Input ends inside the ISA segment");
      }
      isa[i] = (char)chr;
    }
    if (isa[0] != 'I' || isa[1] != 'S' || isa[2] != 'A') {
      throw new LexicalException("Expected an ISA segment, found '" + new String(isa, 0, 3) + "'");
    }
    // The fixed width is checked by requiring the data separator at all sixteen separator offsets,
    // so a field of the wrong length fails here.
    char dataSep = isa[3];
    for (int offset : ISA_SEPARATORS) {
      if (isa[offset] != dataSep) {
        throw new LexicalException("ISA segment is not of the standard fixed width: "
          + new String(isa));
      }
    }
    // ISA16 is the component separator and the next character ends the segment; the three
    // delimiters must differ and neither of these two may be a letter or digit.
    char componentSep = isa[ISA_LENGTH - 2];
    char segmentTerm = isa[ISA_LENGTH - 1];
    if (componentSep == dataSep || segmentTerm == dataSep || segmentTerm == componentSep
        || Character.isLetterOrDigit(componentSep) || Character.isLetterOrDigit(segmentTerm)) {
      throw new LexicalException("Invalid delimiters in ISA segment: " + new String(isa));
    }
    // Field i runs from the character after separator i - 1 up to separator i, so fields[1] is
    // ISA01 at 4..5 and fields[16] is ISA16 at 104; index 0 is unused.
    String[] fields = new String[17];
    for (int i = 1; i <= 16; i++) {
      int start = ISA_SEPARATORS[i - 1] + 1;
      int end = (i < 16) ? ISA_SEPARATORS[i] : ISA_LENGTH - 1;
      fields[i] = new String(isa, start, end - start);
    }
    // ISA11 is the repetition separator from version 00402 on, and 'U' before.
    char isa11 = fields[11].charAt(0);
    // ISA12 is compared as a string: "00501" with ISA11 '^' gives '^', while "00401" with 'U'
    // gives -1, no repetition separator; a letter, digit or clash with another delimiter also
    // gives -1.
    int repetitionSep = ("00402".compareTo(fields[12]) <= 0 && !Character.isLetterOrDigit(isa11)
      && isa11 != dataSep && isa11 != componentSep && isa11 != segmentTerm) ? isa11 : -1;
    if (delimiters == null) {
      delimiters = new String(new char[] { dataSep, componentSep,
        (repetitionSep < 0) ? 'U' : (char)repetitionSep, segmentTerm });
    }
    // Must run before the segment loop, so state of the previous interchange is cleared.
    startInterchange(fields);
    // A new lexer per interchange, on the same reader, lets each interchange use its own
    // delimiters; the next call reads its ISA from where this lexer leaves the reader.
    EdiLexer lexer = new EdiLexer(reader, dataSep, componentSep, repetitionSep, segmentTerm, -1);
    while (true) {
      SegmentToken token = lexer.next();
      // End of input without an IEA closes the interchange as ended early; the next call then
      // meets the end of input and returns false.
      if (token == null) {
        endInterchange(null);
        return true;
      }
      // Counted before the IEA test, so errors on the IEA carry its own number; with the ISA as 1,
      // the first segment after it is 2.
      segmentNumber++;
      if ("IEA".equals(token.tag)) {
        endInterchange(token);
        return true;
      }
      // A rejected interchange still consumes its segments up to the IEA, so the next interchange
      // can be found.
      if (!interchangeRejected) {
        handleSegment(token);
      }
    }
  }

  /** Builds the ISA values from the fixed-width fields and hands them to the envelope handler. */
  private void startInterchange(String[] fields) throws LexicalException {
    // Each per-interchange field is reset; the checks below can each reject, so several errors may
    // be recorded, but only the first code becomes interchangeCode.
    isaValues = new LinkedHashMap<String,Object>();
    interchangeNumber = null;
    interchangeConfig = DEFAULT_CONFIG;
    interchangeRejected = false;
    interchangeCode = null;
    interchangeErrors = new ArrayList<X12Error>();
    pendingSets = new ArrayList<Object[]>();
    pendingAcks = new ArrayList<Map<String,Object>>();
    groupsReceived = 0;
    segmentNumber = 1;
    group = null;
    set = null;
    isaDate = fields[9];
    isaTime = fields[10];
    for (int i = 1; i <= 16; i++) {
      String key = String.format("ISA%02d", i);
      String text = fields[i];
      // A valid YYMMDD becomes a Calendar; an invalid one leaves the key out and rejects with
      // element position 9.
      if (i == 9) {
        Calendar cal = parseDate(text);
        if (cal == null) {
          rejectInterchange(X12Acknowledgment.InterchangeNoteCode.INVALID_DATE,
            "Invalid interchange date '" + text + "'", i);
        } else {
          isaValues.put(key, cal);
        }
      } else if (i == 10) {
        // HHMM becomes milliseconds since midnight: "1430" gives (14 * 60 + 30) * 60 * 1000 =
        // 52200000, and "2400" fails the pattern.
        if (text.matches("([01][0-9]|2[0-3])[0-5][0-9]")) {
          isaValues.put(key, (Integer.parseInt(text.substring(0, 2)) * 60
            + Integer.parseInt(text.substring(2))) * 60 * 1000);
        } else {
          rejectInterchange(X12Acknowledgment.InterchangeNoteCode.INVALID_TIME,
            "Invalid interchange time '" + text + "'", i);
        }
      } else if (i == 13) {
        // Exactly nine digits, which always fit in an Integer.
        if (text.matches("[0-9]{9}")) {
          interchangeNumber = Integer.valueOf(text);
          isaValues.put(key, interchangeNumber);
        } else {
          rejectInterchange(X12Acknowledgment.InterchangeNoteCode.INVALID_CONTROL_NUMBER,
            "Invalid interchange control number '" + text + "'", i);
        }
      } else {
        // The fixed-width text values lose their padding, so ids compare with configured ones.
        int end = text.length();
        // Only trailing spaces are removed; a field of spaces alone leaves its key out.
        while (end > 0 && text.charAt(end - 1) == ' ') {
          end--;
        }
        if (end > 0) {
          isaValues.put(key, text.substring(0, end));
        }
      }
    }
    // Only an ISA whose fields passed goes to the handler; an answer other than a config is
    // ignored, and a thrown X12InterchangeException rejects with element 0, so the error has no
    // segment tag.
    if (!interchangeRejected) {
      try {
        Object answer = handler.handleIsa(isaValues);
        if (answer instanceof X12ParserConfig) {
          interchangeConfig = (X12ParserConfig)answer;
        }
      } catch (X12InterchangeException e) {
        rejectInterchange(e.getCode(), e.getMessage(), 0);
      }
    }
    // Added after the handler call, so the handler sees only the ISA fields; later interchange
    // errors still appear, as the list is the same object.
    isaValues.put(SchemaJavaValues.errorListKey(), interchangeErrors);
  }

  /** Takes a segment between the ISA and the IEA of an interchange not rejected. */
  private void handleSegment(SegmentToken token) throws LexicalException {
    String tag = token.tag;
    // Inside a set everything but SE, ST, GS and GE, a TA1 included, is body; an envelope segment
    // there ends the set as missing its SE and is then handled below.
    if (set != null) {
      if ("SE".equals(tag)) {
        endSet(token);
        return;
      }
      if (!"ST".equals(tag) && !"GS".equals(tag) && !"GE".equals(tag)) {
        set.body.add(token);
        return;
      }
      endSet(null);
    }
    // A GS while a group is open ends that group as missing its GE.
    if ("GS".equals(tag)) {
      if (group != null) {
        endGroup(null);
      }
      startGroup(token);
    } else if ("GE".equals(tag) && group != null) {
      endGroup(token);
    } else if ("ST".equals(tag) && group != null) {
      startSet(token);
    } else if ("TA1".equals(tag) && groupsReceived == 0) {
      ta1Received.add(parseSegment(X12Acknowledgment.segTA1(), token, segmentNumber,
        new ArrayList<EdiError>()));
    } else {
      // An ST outside a group, a GE without a GS or a TA1 after a GS gives a non-fatal error:
      // reading goes on, and the TA1 becomes E unless the interchange is rejected later.
      interchangeError(X12Acknowledgment.InterchangeNoteCode.INVALID_CONTENT,
        "Unexpected segment " + tag, tag, 0, false);
    }
  }

  /** Ends the interchange at its IEA, or at the end of the input when the IEA is null. */
  private void endInterchange(SegmentToken iea) throws LexicalException {
    // Open set and group are closed as missing trailers before the IEA checks, so their
    // acknowledgments exist; in a rejected interchange they are left open.
    if (!interchangeRejected) {
      if (set != null) {
        endSet(null);
      }
      if (group != null) {
        endGroup(null);
      }
    }
    // This rejection comes after the closing above, so the acknowledgments just made are dropped
    // with the rest of the pending data.
    if (iea == null) {
      rejectInterchange(X12Acknowledgment.InterchangeNoteCode.PREMATURE_END,
        "Input ends before the IEA segment", 0);
    } else if (!interchangeRejected) {
      // IEA01 must equal groupsReceived as an Integer and IEA02 the ISA13 number; an absent value
      // or one of another type counts as a mismatch, and both checks can record errors.
      Map<String,Object> values = parseSegment(X12SchemaDefs.IEASegment(), iea, segmentNumber,
        new ArrayList<EdiError>());
      if (!Integer.valueOf(groupsReceived).equals(values.get("IEA01"))) {
        interchangeRejected = true;
        interchangeError(X12Acknowledgment.InterchangeNoteCode.INVALID_GROUP_COUNT,
          "IEA01 group count " + values.get("IEA01") + " where " + groupsReceived
          + " groups were received", "IEA", 1, true);
      }
      if (interchangeNumber == null || !interchangeNumber.equals(values.get("IEA02"))) {
        interchangeRejected = true;
        interchangeError(X12Acknowledgment.InterchangeNoteCode.CONTROL_NUMBER_MISMATCH,
          "IEA02 control number " + values.get("IEA02") + " does not match ISA13 "
          + interchangeNumber, "IEA", 2, true);
      }
    }
    // Each pending entry goes into transactions under its version key and set id, keeping input
    // order across interchanges.
    if (!interchangeRejected) {
      for (Object[] entry : pendingSets) {
        @SuppressWarnings("unchecked")
        Map<String,Object> sets = (Map<String,Object>)transactions.get(entry[0]);
        if (sets == null) {
          sets = new LinkedHashMap<String,Object>();
          transactions.put((String)entry[0], sets);
        }
        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>)sets.get(entry[1]);
        if (list == null) {
          list = new ArrayList<Object>();
          sets.put((String)entry[1], list);
        }
        list.add(entry[2]);
      }
      // Acknowledgments of a rejected interchange are dropped here.
      functionalAcks.addAll(pendingAcks);
    }
    // A TA1 is built when the ISA asked for one with "1", when the interchange is rejected, or
    // when it has any interchange error.
    if ("1".equals(isaValues.get(X12SchemaDefs.interAckRequestedKey())) || interchangeRejected
        || !interchangeErrors.isEmpty()) {
      Map<String,Object> ta1 = new LinkedHashMap<String,Object>();
      putValue(ta1, "TA101", interchangeNumber);
      putValue(ta1, "TA102", isaDate);
      putValue(ta1, "TA103", isaTime);
      // R when rejected, E when accepted with errors, else A.
      putValue(ta1, "TA104", interchangeRejected ? "R" : interchangeErrors.isEmpty() ? "A" : "E");
      // The first recorded code; with no errors the no-error code; when errors exist but all had a
      // null code, as from a handler exception without one, TA105 is left out.
      putValue(ta1, "TA105", (interchangeCode != null) ? interchangeCode.code
        : interchangeErrors.isEmpty() ? X12Acknowledgment.InterchangeNoteCode.NO_ERROR.code : null);
      ta1Generated.add(ta1);
    }
    // Cleared also for a rejected interchange, whose open set and group were never closed.
    set = null;
    group = null;
  }

  /** Starts a group at its GS and hands its values to the envelope handler. */
  private void startGroup(SegmentToken token) throws LexicalException {
    // Counted before any check, so a GS that fails still counts toward IEA01.
    groupsReceived++;
    group = new Group();
    group.config = interchangeConfig;
    // The group's own config is not known yet, so the GS is parsed with the interchange config.
    useConfig(interchangeConfig);
    List<EdiError> dataErrors = new ArrayList<EdiError>();
    group.values = parseSegment(X12SchemaDefs.GSSegment(), token, segmentNumber, dataErrors);
    Object number = group.values.get(X12SchemaDefs.groupControlNumberHeaderKey());
    group.number = (number instanceof Integer) ? (Integer)number : null;
    boolean fatal = false;
    // Each GS data error is recorded at group level against the GS's segment number, with its
    // positions and the code of its kind.
    for (EdiError error : dataErrors) {
      group.errors.add(addError(X12Error.Level.GROUP, error.getSegmentTag(), segmentNumber,
        error.getElementPosition(), error.getComponentPosition(), error.getRepetition(),
        dataErrorCode(error.getKind()), error.getText(), error.isFatal(), group, null));
      fatal |= error.isFatal();
    }
    // A fatal data error or a missing control number rejects the group without asking the handler
    // and without adding an AK9 code.
    if (fatal || group.number == null) {
      group.rejected = true;
    } else {
      try {
        Object answer = handler.handleGs(group.values);
        if (answer instanceof X12Acknowledgment.GroupSyntaxError) {
          rejectGroup(group, (X12Acknowledgment.GroupSyntaxError)answer, "GS", 0);
        } else if (answer instanceof X12ParserConfig) {
          group.config = (X12ParserConfig)answer;
        }
      } catch (X12InterchangeException e) {
        rejectInterchange(e.getCode(), e.getMessage(), 0);
        group = null;
        return;
      }
    }
    group.values.put(SchemaJavaValues.errorListKey(), group.errors);
  }

  /** Ends the group at its GE, or where its trailer is missing when the GE is null. */
  private void endGroup(SegmentToken ge) {
    // The field is cleared at once; current keeps the group for the checks and the acknowledgment.
    Group current = group;
    group = null;
    // AK902 defaults to the sets received and takes GE01 when it parsed as an Integer: three STs
    // with GE01 "2" give AK902 2, AK903 3 and a set count mismatch.
    int included = current.received;
    if (ge == null) {
      // A missing GE is reported against the GS, at the number of the segment that ended the
      // group.
      rejectGroup(current, X12Acknowledgment.GroupSyntaxError.TRAILER_MISSING, "GS", 0);
    } else {
      Map<String,Object> values = parseSegment(X12SchemaDefs.GESegment(), ge, segmentNumber,
        new ArrayList<EdiError>());
      Object count = values.get("GE01");
      if (count instanceof Integer) {
        included = (Integer)count;
      }
      if (!Integer.valueOf(current.received).equals(count)) {
        rejectGroup(current, X12Acknowledgment.GroupSyntaxError.SET_COUNT_MISMATCH, "GE", 1);
      }
      if (current.number == null || !current.number.equals(values.get("GE02"))) {
        rejectGroup(current, X12Acknowledgment.GroupSyntaxError.CONTROL_NUMBER_MISMATCH, "GE", 2);
      }
    }
    // A group rejected at its GE loses even sets that were accepted one by one.
    if (!current.rejected) {
      pendingSets.addAll(current.sets);
    }
    // Groups of functional acknowledgments are not acknowledged.
    if (!"FA".equals(current.values.get(X12SchemaDefs.groupFunctionalIdentifierKey()))) {
      pendingAcks.add(acknowledgment(current, included));
    }
  }

  /** Starts a set at its ST and asks the envelope handler for its structure. */
  private void startSet(SegmentToken token) throws LexicalException {
    // Counted even in rejected groups, so GE01 and AK903 cover every ST.
    set = new TransactionSet();
    group.received++;
    // Set segments use the group's config, which may differ from the interchange config used for
    // the GS.
    useConfig(group.config);
    set.headerToken = token;
    // Parsed as set segment 1; its data errors stay on the set until endSet records them.
    set.header = parseSegment(X12SchemaDefs.STSegment(), token, 1, set.dataErrors);
    Object number = set.header.get(X12SchemaDefs.setControlNumberHeaderKey());
    set.controlNumber = (number == null) ? null : number.toString();
    // Sets of a group rejected at its GS are still collected so their SE is found, but get no
    // structure and no checks.
    if (group.rejected) {
      return;
    }
    // Missing ST01 or ST02 rejects the set before the handler is asked; positions 1 and 2 point at
    // the field.
    if (set.header.get(X12SchemaDefs.setIdentifierCodeKey()) == null) {
      rejectSet(set, X12Acknowledgment.SetSyntaxError.INVALID_IDENTIFIER, "ST", 1, 1);
    } else if (set.controlNumber == null) {
      rejectSet(set, X12Acknowledgment.SetSyntaxError.INVALID_CONTROL_NUMBER, "ST", 1, 2);
    } else {
      try {
        // A Structure accepts the set, a SetSyntaxError rejects it with that code, and any other
        // answer, null included, rejects it as not supported.
        Object answer = handler.handleSt(set.header);
        if (answer instanceof EdiSchema.Structure) {
          set.structure = (EdiSchema.Structure)answer;
        } else if (answer instanceof X12Acknowledgment.SetSyntaxError) {
          rejectSet(set, (X12Acknowledgment.SetSyntaxError)answer, "ST", 1, 0);
        } else {
          rejectSet(set, X12Acknowledgment.SetSyntaxError.NOT_SUPPORTED, "ST", 1, 0);
        }
      } catch (X12InterchangeException e) {
        rejectInterchange(e.getCode(), e.getMessage(), 0);
        group = null;
        set = null;
      }
    }
  }

  /** Ends the set at its SE, or where its trailer is missing when the SE is null. */
  private void endSet(SegmentToken se) {
    TransactionSet current = set;
    set = null;
    // ST and SE count too: ST, five body segments and SE give 7, which is also the SE's own set
    // segment number.
    int count = current.body.size() + 2;
    if (se == null) {
      // With no SE the error points at the ST, set segment 1.
      rejectSet(current, X12Acknowledgment.SetSyntaxError.TRAILER_MISSING, "ST", 1, 0);
    } else {
      Map<String,Object> values = parseSegment(X12SchemaDefs.SESegment(), se, count,
        new ArrayList<EdiError>());
      // SE01 must equal the count as an Integer and SE02 the ST02 text; both checks can add their
      // codes.
      if (!Integer.valueOf(count).equals(values.get("SE01"))) {
        rejectSet(current, X12Acknowledgment.SetSyntaxError.SEGMENT_COUNT_MISMATCH, "SE", count, 1);
      }
      if (current.controlNumber == null || !current.controlNumber.equals(values.get("SE02"))) {
        rejectSet(current, X12Acknowledgment.SetSyntaxError.CONTROL_NUMBER_MISMATCH, "SE", count,
          2);
      }
    }
    // In a rejected group trailer errors are still recorded, but the body is not parsed and no AK2
    // loop is added.
    if (group.rejected) {
      return;
    }
    Map<String,Object> data = null;
    if (current.structure != null) {
      // Body segments are numbered from 2, after the ST.
      data = parseStructure(current.structure, current.body, 2, current.dataErrors);
    }
    boolean fatal = false;
    // ST and body data errors are recorded at set level with the current group's and set's
    // numbers.
    for (EdiError error : current.dataErrors) {
      current.errors.add(addError(X12Error.Level.SET, error.getSegmentTag(),
        error.getSegmentNumber(), error.getElementPosition(), error.getComponentPosition(),
        error.getRepetition(), dataErrorCode(error.getKind()), error.getText(), error.isFatal(),
        group, current));
      fatal |= error.isFatal();
    }
    // A negative maxErrors, as in DEFAULT_CONFIG, means no limit; with 2, three data errors reject
    // the set, while two accept it with the segments-in-error code noted.
    int maxErrors = group.config.maxErrors();
    if (fatal || (maxErrors >= 0 && current.dataErrors.size() > maxErrors)) {
      rejectSet(current, X12Acknowledgment.SetSyntaxError.SEGMENTS_IN_ERROR, null, 0, 0);
    } else if (!current.dataErrors.isEmpty()) {
      current.codes.add(X12Acknowledgment.SetSyntaxError.SEGMENTS_IN_ERROR.code);
    }
    if (!current.rejected) {
      // The set map holds the interchange and group value maps themselves, so errors added later
      // to their lists show in every set of them.
      Map<String,Object> setMap = new LinkedHashMap<String,Object>();
      setMap.put(SchemaJavaValues.interchangeKey(), isaValues);
      setMap.put(SchemaJavaValues.groupKey(), group.values);
      setMap.put(X12SchemaDefs.setKey(), current.header);
      if (data != null) {
        setMap.putAll(data);
      }
      setMap.put(SchemaJavaValues.errorListKey(), current.errors);
      setMap.put(SchemaJavaValues.structureSchema(), current.structure);
      // "v" plus at most six characters of the group version: "005010X222A1" gives "v005010", and
      // a missing version gives "vnull".
      String version = String.valueOf(group.values.get(
        X12SchemaDefs.groupVersionReleaseIndustryKey()));
      group.sets.add(new Object[] { "v" + version.substring(0, Math.min(6, version.length())),
        current.header.get(X12SchemaDefs.setIdentifierCodeKey()), setMap });
      group.accepted++;
      group.acceptedWithErrors |= !current.errors.isEmpty();
    }
    // Each set ended while its group stands gets an AK2 loop, rejected sets included.
    group.responses.add(setResponse(current));
  }

  /** Records an interchange error that rejects the interchange. */
  private void rejectInterchange(X12Acknowledgment.InterchangeNoteCode code, String text,
      int element) {
    // Element 0 means no position and no segment tag; any other element points into the ISA.
    interchangeRejected = true;
    interchangeError(code, text, element == 0 ? null : "ISA", element, true);
  }

  private void interchangeError(X12Acknowledgment.InterchangeNoteCode code, String text,
      String tag, int element, boolean fatal) {
    // Only the first code is kept for TA105, even when later errors are fatal; a null code leaves
    // it open for the next one.
    if (interchangeCode == null) {
      interchangeCode = code;
    }
    // Takes the current segment number, which is 1 for errors found on the ISA.
    interchangeErrors.add(addError(X12Error.Level.INTERCHANGE, tag, segmentNumber, element, 0, 0,
      (code == null) ? null : code.code, text, fatal, null, null));
  }

  /**
   * Each rejection adds its code, so a group can carry several AK9 codes; the error takes the
   * current segment number.
   */
  private void rejectGroup(Group current, X12Acknowledgment.GroupSyntaxError code, String tag,
      int element) {
    current.rejected = true;
    current.codes.add(code.code);
    current.errors.add(addError(X12Error.Level.GROUP, tag, segmentNumber, element, 0, 0,
      code.code, code.text, true, current, null));
  }

  /**
   * number is the set-relative segment number; the error also takes the current group's number.
   */
  private void rejectSet(TransactionSet current, X12Acknowledgment.SetSyntaxError code,
      String tag, int number, int element) {
    current.rejected = true;
    current.codes.add(code.code);
    current.errors.add(addError(X12Error.Level.SET, tag, number, element, 0, 0, code.code,
      code.text, true, group, current));
  }

  /** Creates an error of the current interchange and adds it to the list of all errors. */
  private X12Error addError(X12Error.Level level, String tag, int number, int element,
      int component, int repetition, String code, String text, boolean fatal, Group grp,
      TransactionSet ts) {
    // Carries the interchange, group and set control numbers known at the time, any of which may
    // be null.
    X12Error error = new X12Error(level, tag, number, element, component, repetition, code, text,
      fatal, interchangeNumber, (grp == null) ? null : grp.number,
      (ts == null) ? null : ts.controlNumber);
    errors.add(error);
    return error;
  }

  /** Parses the following segments with the flags and characters of a config. */
  private void useConfig(X12ParserConfig config) {
    // Sets the inherited failFlags and characterFlags for the following parse calls; a config
    // without a character restriction sets characterFlags to null.
    failFlags = config.failFlags();
    characterFlags = (config.characterRestriction() == null) ? null
      : config.characterRestriction().flags();
  }

  /** The AK2 loop of a set in the acknowledgment of its group. */
  private Map<String,Object> setResponse(TransactionSet current) {
    // The 999 tags IK3, IK4 and IK5 are used when the group config asks for 999 acknowledgments,
    // else the 997 tags.
    boolean ik = group.config.generate999Acks();
    Map<String,Object> ak2 = new LinkedHashMap<String,Object>();
    putValue(ak2, "AK201", current.header.get(X12SchemaDefs.setIdentifierCodeKey()));
    putValue(ak2, "AK202", current.controlNumber);
    putValue(ak2, "AK203", current.header.get(X12SchemaDefs.setImplementationConventionKey()));
    Map<String,Object> loop = new LinkedHashMap<String,Object>();
    loop.put("AK2", ak2);
    // Segment and element detail appears only when the config asks for it and the set has data
    // errors; envelope errors such as a count mismatch show only as AK5 codes.
    if (group.config.reportSegmentErrors() && !current.dataErrors.isEmpty()) {
      loop.put(ik ? "IK3" : "AK3", segmentNotes(current, ik));
    }
    String tag = ik ? "IK5" : "AK5";
    Map<String,Object> trailer = new LinkedHashMap<String,Object>();
    // R for a rejected set, E when accepted with errors, else A.
    trailer.put(tag + "01", current.rejected ? "R" : current.errors.isEmpty() ? "A" : "E");
    // At most five codes fit, in positions 02 through 06; further codes are dropped.
    for (int i = 0; i < current.codes.size() && i < 5; i++) {
      trailer.put(tag + "0" + (i + 2), current.codes.get(i));
    }
    loop.put(tag, trailer);
    return loop;
  }

  /**
   * The AK3 (or IK3) loops of a set's data errors: one for each segment error, and one for each
   * segment with element errors, holding an AK4 (or IK4) for each of them.
   */
  private List<Map<String,Object>> segmentNotes(TransactionSet current, boolean ik) {
    String segTag = ik ? "IK3" : "AK3";
    String elemTag = ik ? "IK4" : "AK4";
    List<Map<String,Object>> notes = new ArrayList<Map<String,Object>>();
    Map<Integer,List<Map<String,Object>>> elementNotes =
      new LinkedHashMap<Integer,List<Map<String,Object>>>();
    // Segment-kind errors each get their own AK3 with their code; value errors are grouped by
    // segment number, the first opening an AK3 with code 8 and an AK4 list that later ones of that
    // segment join.
    for (EdiError error : current.dataErrors) {
      boolean segmentError = isSegmentError(error.getKind());
      List<Map<String,Object>> elements = elementNotes.get(error.getSegmentNumber());
      // A segment error does not register its number, so a value error in the same segment still
      // opens a separate AK3.
      if (segmentError || elements == null) {
        Map<String,Object> note = new LinkedHashMap<String,Object>();
        putValue(note, segTag + "01", error.getSegmentTag());
        putValue(note, segTag + "02", error.getSegmentNumber());
        putValue(note, segTag + "04", segmentError ? dataErrorCode(error.getKind()) : "8");
        Map<String,Object> loop = new LinkedHashMap<String,Object>();
        loop.put(segTag, note);
        notes.add(loop);
        if (segmentError) {
          continue;
        }
        elements = new ArrayList<Map<String,Object>>();
        elementNotes.put(error.getSegmentNumber(), elements);
        loop.put(elemTag, elements);
      }
      // At most 99 element notes per segment; further errors are left out.
      if (elements.size() < 99) {
        Map<String,Object> position = new LinkedHashMap<String,Object>();
        putValue(position, elemTag + "0101", error.getElementPosition());
        // Component and repetition positions of 0 are left out of the position composite.
        putValue(position, elemTag + "0102", (error.getComponentPosition() > 0)
          ? error.getComponentPosition() : null);
        putValue(position, elemTag + "0103", (error.getRepetition() > 0)
          ? error.getRepetition() : null);
        Map<String,Object> note = new LinkedHashMap<String,Object>();
        note.put(elemTag + "01", position);
        putValue(note, elemTag + "02", elementReference(current, error));
        note.put(elemTag + "03", dataErrorCode(error.getKind()));
        // A missing value has no received text to quote.
        if (error.getKind() != EdiError.ErrorKind.MISSING_VALUE) {
          putValue(note, elemTag + "04", badData(current, error));
        }
        // In a 999 each IK4 is wrapped in its own loop map keyed IK4.
        if (ik) {
          Map<String,Object> loop = new LinkedHashMap<String,Object>();
          loop.put(elemTag, note);
          note = loop;
        }
        elements.add(note);
      }
    }
    return notes;
  }

  /** The reference number of the element in error, or null when not known or not numeric. */
  private Integer elementReference(TransactionSet current, EdiError error) {
    // Segment 1 is the ST, read from its fixed definition; others are found by tag in the
    // structure, so a tag defined in several places resolves to its first definition.
    EdiSchema.Segment segment = (error.getSegmentNumber() == 1) ? X12SchemaDefs.STSegment()
      : (current.structure == null) ? null
      : findSegment(current.structure.items(), error.getSegmentTag());
    if (segment == null) {
      return null;
    }
    EdiSchema.SegmentComponent found = null;
    // The last component with the error's position wins, as the loop does not stop at a match.
    for (EdiSchema.SegmentComponent comp : segment.comps()) {
      if (comp.position() == error.getElementPosition()) {
        found = comp;
      }
    }
    // For a composite the component position picks the element inside it; no match gives null.
    if (found instanceof EdiSchema.CompositeComponent) {
      List<EdiSchema.SegmentComponent> comps =
        ((EdiSchema.CompositeComponent)found).composite().comps();
      found = null;
      for (EdiSchema.SegmentComponent comp : comps) {
        if (comp.position() == error.getComponentPosition()) {
          found = comp;
        }
      }
    }
    if (found instanceof EdiSchema.ElementComponent) {
      String ident = ((EdiSchema.ElementComponent)found).element().ident();
      // Only identifiers of one to four digits count: "143" gives 143, and one with letters gives
      // null.
      if (ident.matches("[0-9]{1,4}")) {
        return Integer.valueOf(ident);
      }
    }
    return null;
  }

  private static EdiSchema.Segment findSegment(List<EdiSchema.StructureComponent> items,
      String tag) {
    // Depth-first in schema order: references match by segment id, and every other item is
    // searched as a loop.
    for (EdiSchema.StructureComponent item : items) {
      if (item instanceof EdiSchema.ReferenceComponent) {
        EdiSchema.Segment segment = ((EdiSchema.ReferenceComponent)item).segment();
        if (segment.ident().equals(tag)) {
          return segment;
        }
      } else {
        EdiSchema.Segment segment = findSegment(((EdiSchema.LoopComponent)item).items(), tag);
        if (segment != null) {
          return segment;
        }
      }
    }
    return null;
  }

  /** The text of the value in error as received, or null. */
  private static String badData(TransactionSet current, EdiError error) {
    // Set segment 1 is the header token and segment n from 2 on is body index n - 2; numbers past
    // the body, such as the SE's, give null.
    int index = error.getSegmentNumber() - 2;
    SegmentToken token = (index < 0) ? current.headerToken
      : (index < current.body.size()) ? current.body.get(index) : null;
    if (token == null || error.getElementPosition() < 1
        || error.getElementPosition() > token.values.size()) {
      return null;
    }
    List<List<String>> reps = token.values.get(error.getElementPosition() - 1);
    // Repetition and component positions of 0 are read as the first.
    int rep = Math.max(error.getRepetition(), 1) - 1;
    if (rep >= reps.size()) {
      return null;
    }
    List<String> comps = reps.get(rep);
    int comp = Math.max(error.getComponentPosition(), 1) - 1;
    if (comp >= comps.size()) {
      return null;
    }
    String text = comps.get(comp);
    // Cut to at most 99 characters.
    return (text.length() > 99) ? text.substring(0, 99) : text;
  }

  /** The 997 or 999 of a group, shaped as a set of the read. */
  private Map<String,Object> acknowledgment(Group current, int included) {
    // The acknowledgment goes back to the sender, so ISA05/06 swap with ISA07/08, as GS02 swaps
    // with GS03 below.
    boolean ik = current.config.generate999Acks();
    Map<String,Object> inter = new LinkedHashMap<String,Object>();
    putValue(inter, "ISA05", isaValues.get("ISA07"));
    putValue(inter, "ISA06", isaValues.get("ISA08"));
    putValue(inter, "ISA07", isaValues.get("ISA05"));
    putValue(inter, "ISA08", isaValues.get("ISA06"));
    putValue(inter, "ISA12", isaValues.get("ISA12"));
    putValue(inter, "ISA15", isaValues.get("ISA15"));
    Map<String,Object> gs = new LinkedHashMap<String,Object>();
    gs.put("GS01", "FA");
    putValue(gs, "GS02", current.values.get("GS03"));
    putValue(gs, "GS03", current.values.get("GS02"));
    gs.put("GS07", "X");
    putValue(gs, "GS08", current.values.get("GS08"));
    EdiSchema.Structure structure = ik ? X12Acknowledgment.trans999()
      : X12Acknowledgment.trans997();
    Map<String,Object> st = new LinkedHashMap<String,Object>();
    st.put("ST01", structure.ident());
    Map<String,Object> ak1 = new LinkedHashMap<String,Object>();
    putValue(ak1, "AK101", current.values.get("GS01"));
    putValue(ak1, "AK102", current.number);
    Object version = current.values.get("GS08");
    // AK103 is only set for versions from 005010 on, compared as strings.
    if (version != null && "005010".compareTo(version.toString()) <= 0) {
      putValue(ak1, "AK103", version);
    }
    // A rejected group reports no accepted sets, whatever its sets did.
    int accepted = current.rejected ? 0 : current.accepted;
    Map<String,Object> ak9 = new LinkedHashMap<String,Object>();
    // R when rejected or none of its received sets passed, P when only some passed, E when all
    // passed with set or group errors, else A: three received and two accepted give P, and no sets
    // give A or E.
    ak9.put("AK901", (current.rejected || (accepted == 0 && current.received > 0)) ? "R"
      : (accepted < current.received) ? "P"
      : (current.acceptedWithErrors || !current.errors.isEmpty()) ? "E" : "A");
    ak9.put("AK902", included);
    ak9.put("AK903", current.received);
    ak9.put("AK904", accepted);
    // At most five group codes fit, in AK905 through AK909.
    for (int i = 0; i < current.codes.size() && i < 5; i++) {
      ak9.put("AK90" + (i + 5), current.codes.get(i));
    }
    Map<String,Object> ack = new LinkedHashMap<String,Object>();
    ack.put(SchemaJavaValues.interchangeKey(), inter);
    ack.put(SchemaJavaValues.groupKey(), gs);
    ack.put(X12SchemaDefs.setKey(), st);
    ack.put("AK1", ak1);
    // Left out when no set was ended while the group stood, as in a group rejected at its GS.
    if (!current.responses.isEmpty()) {
      ack.put("AK2", current.responses);
    }
    ack.put("AK9", ak9);
    ack.put(SchemaJavaValues.structureSchema(), structure);
    return ack;
  }

  /** Whether a kind of data error is about a segment rather than a value. */
  private static boolean isSegmentError(EdiError.ErrorKind kind) {
    // These kinds get AK3 loops of their own; all others are value errors reported in AK4s.
    switch (kind) {
      case UNKNOWN_SEGMENT: case UNUSED_SEGMENT: case MISSING_SEGMENT: case TOO_MANY_LOOPS:
      case TOO_MANY_SEGMENTS: case OUT_OF_ORDER:
        return true;
      default:
        return false;
    }
  }

  /** The AK3 segment code or AK4 element code of a data error. */
  private static String dataErrorCode(EdiError.ErrorKind kind) {
    // Codes overlap, "1" being both an unknown segment and a missing value, so isSegmentError
    // decides whether a code is read as an AK3 or AK4 code; unlisted kinds give "6".
    switch (kind) {
      case UNKNOWN_SEGMENT: return "1";
      case UNUSED_SEGMENT: return "2";
      case MISSING_SEGMENT: return "3";
      case TOO_MANY_LOOPS: return "4";
      case TOO_MANY_SEGMENTS: return "5";
      case OUT_OF_ORDER: return "7";
      case MISSING_VALUE: return "1";
      case TOO_MANY_VALUES: return "3";
      case TOO_SHORT: return "4";
      case TOO_LONG: return "5";
      case TOO_MANY_REPETITIONS: return "12";
      case TOO_MANY_COMPONENTS: return "13";
      default: return "6";
    }
  }

  /** A date as YYMMDD, or null when not valid. */
  private static Calendar parseDate(String text) {
    // Six digits first, then a non-lenient parse, so a month of 13 fails; SimpleDateFormat places
    // the two-digit year in its default century window, and the Calendar uses the default time
    // zone.
    if (!text.matches("[0-9]{6}")) {
      return null;
    }
    SimpleDateFormat format = new SimpleDateFormat("yyMMdd");
    format.setLenient(false);
    // With a ParsePosition, parse returns null on failure instead of throwing.
    Date date = format.parse(text, new ParsePosition(0));
    if (date == null) {
      return null;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    return cal;
  }

  /** Puts a value that is not null or empty. */
  private static void putValue(Map<String,Object> map, String key, Object value) {
    // Keeps optional elements out of the acknowledgment maps; only the empty string counts as
    // empty.
    if (value != null && !"".equals(value)) {
      map.put(key, value);
    }
  }
} // end of class X12InterchangeParser
