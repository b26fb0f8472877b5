package com.lanteren.df.edi.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * EDIFACT syntax error codes (UN/EDIFACT code list 0085) and the building of the CONTRL message
 * that acknowledges a received interchange: UCI for the interchange, UCF for each group, UCM for
 * each message and UCS/UCD for its segment and data element errors.
 */
public class EdifactAcknowledgment {

  /** Syntax error codes reported in a CONTRL. */
  public static enum SyntaxError {
    SYNTAX_VERSION_NOT_SUPPORTED("2", "Syntax version or level not supported"),
    NOT_ACTUAL_RECIPIENT("7", "Interchange recipient not actual recipient"),
    INVALID_VALUE("12", "Invalid value"),
    MISSING("13", "Missing"),
    NOT_SUPPORTED_IN_POSITION("15", "Not supported in this position"),
    TOO_MANY_CONSTITUENTS("16", "Too many constituents"),
    NO_AGREEMENT("17", "No agreement"),
    INVALID_CHARACTER("21", "Invalid character(s)"),
    UNKNOWN_SENDER("23", "Unknown interchange sender"),
    DUPLICATE_DETECTED("26", "Duplicate detected"),
    REFERENCES_DO_NOT_MATCH("28", "References do not match"),
    COUNT_DOES_NOT_MATCH("29", "Control count does not match number of instances received"),
    INVALID_OCCURRENCE("33", "Invalid occurrence outside message, package or group"),
    TOO_MANY_REPETITIONS("35", "Too many repetitions"),
    TOO_MANY_GROUP_REPETITIONS("36", "Too many segment group repetitions"),
    TOO_LONG("39", "Data element too long"),
    TOO_SHORT("40", "Data element too short");

    /** Code of list 0085. */
    public final String code;
    public final String text;

    private SyntaxError(String code, String text) {
      this.code = code;
      this.text = text;
    }
  }

  public static SyntaxError DuplicateDetected() { return SyntaxError.DUPLICATE_DETECTED; }
  public static SyntaxError UnknownInterchangeSender() { return SyntaxError.UNKNOWN_SENDER; }
  public static SyntaxError NotActualRecipient() { return SyntaxError.NOT_ACTUAL_RECIPIENT; }
  public static SyntaxError NoAgreementForValue() { return SyntaxError.NO_AGREEMENT; }

  /** Action code: this level acknowledged, lower levels too unless rejected. */
  static final String ACCEPTED = "7";
  /** Action code: this level and all lower levels rejected. */
  static final String REJECTED = "4";

  /** The syntax error code of a data error kind. */
  static SyntaxError errorCode(EdiError.ErrorKind kind) {
    switch (kind) {
      case TOO_SHORT: return SyntaxError.TOO_SHORT;
      case TOO_LONG: return SyntaxError.TOO_LONG;
      case INVALID_CHARACTER: return SyntaxError.INVALID_CHARACTER;
      case INVALID_VALUE: return SyntaxError.INVALID_VALUE;
      case TOO_MANY_REPETITIONS: return SyntaxError.TOO_MANY_REPETITIONS;
      case TOO_MANY_VALUES: case TOO_MANY_COMPONENTS: return SyntaxError.TOO_MANY_CONSTITUENTS;
      case TOO_MANY_SEGMENTS: return SyntaxError.TOO_MANY_REPETITIONS;
      case TOO_MANY_LOOPS: return SyntaxError.TOO_MANY_GROUP_REPETITIONS;
      case MISSING_VALUE: case MISSING_SEGMENT: return SyntaxError.MISSING;
      default: return SyntaxError.NOT_SUPPORTED_IN_POSITION;
    }
  }

  /* -----------------------------------------------------------
   * Building a CONTRL
   */

  private final Map<String,Object> unb;
  private final boolean syntax4;
  private final Map<String,Object> uci = new LinkedHashMap<String,Object>();
  private final List<Map<String,Object>> messages = new ArrayList<Map<String,Object>>();
  private final List<Map<String,Object>> groups = new ArrayList<Map<String,Object>>();

  /**
   * Starts the CONTRL for a received interchange, which is taken as accepted until rejected.
   * @param unb the received interchange header values
   * @param syntax4 whether the received interchange is of syntax version 4
   */
  EdifactAcknowledgment(Map<String,Object> unb, boolean syntax4) {
    this.unb = unb;
    this.syntax4 = syntax4;
    copy(unb, EdifactSchemaDefs.interHeadReferenceKey(), uci, "UCI01");
    copy(unb, EdifactSchemaDefs.interHeadSenderIdentKey(), uci, "UCI0201");
    copy(unb, EdifactSchemaDefs.interHeadSenderQualKey(), uci, "UCI0202");
    copy(unb, EdifactSchemaDefs.interHeadRecipientIdentKey(), uci, "UCI0301");
    copy(unb, EdifactSchemaDefs.interHeadRecipientQualKey(), uci, "UCI0302");
    uci.put("UCI04", ACCEPTED);
  }

  /** Rejects the interchange. */
  void rejectInterchange(SyntaxError error, String tag) {
    setResult(uci, "UCI", 4, REJECTED, error, tag);
  }

  /**
   * Adds a group response, the group being taken as accepted until rejected.
   * @return the group's entry, to add its messages to
   */
  Map<String,Object> addGroup(Map<String,Object> ung) {
    Map<String,Object> ucf = new LinkedHashMap<String,Object>();
    copy(ung, EdifactSchemaDefs.groupHeadReferenceKey(), ucf, "UCF01");
    copy(ung, EdifactSchemaDefs.groupHeadSenderIdentKey(), ucf, "UCF0201");
    copy(ung, EdifactSchemaDefs.groupHeadSenderQualKey(), ucf, "UCF0202");
    copy(ung, EdifactSchemaDefs.groupHeadRecipientIdentKey(), ucf, "UCF0301");
    copy(ung, EdifactSchemaDefs.groupHeadRecipientQualKey(), ucf, "UCF0302");
    ucf.put("UCF04", ACCEPTED);
    Map<String,Object> group = new LinkedHashMap<String,Object>();
    group.put("UCF", ucf);
    group.put("SG4", new ArrayList<Map<String,Object>>());
    groups.add(group);
    return group;
  }

  /** Rejects a group added before. */
  @SuppressWarnings("unchecked")
  void rejectGroup(Map<String,Object> group, SyntaxError error, String tag) {
    setResult((Map<String,Object>)group.get("UCF"), "UCF", 4, REJECTED, error, tag);
  }

  /**
   * Adds a message response.
   * @param group the entry of the message's group, or null
   * @param unh the message header values
   * @param error syntax error of the message as a whole, or null
   * @param tag service segment in error, or null
   * @param rejected whether the message is rejected
   * @param errors data errors of the message, as error maps of the parser
   */
  @SuppressWarnings("unchecked")
  void addMessage(Map<String,Object> group, Map<String,Object> unh, SyntaxError error, String tag,
      boolean rejected, List<Map<String,Object>> errors) {
    Map<String,Object> ucm = new LinkedHashMap<String,Object>();
    copy(unh, EdifactSchemaDefs.msgHeadReferenceKey(), ucm, "UCM01");
    for (int i = 1; i <= 7; i++) {
      copy(unh, "UNH020" + i, ucm, "UCM020" + i);
    }
    setResult(ucm, "UCM", 3, rejected ? REJECTED : ACCEPTED, error, tag);
    Map<String,Object> message = new LinkedHashMap<String,Object>();
    message.put("UCM", ucm);
    String loopKey = (group == null) ? "SG2" : "SG5";
    Map<Integer,Map<String,Object>> segments = new LinkedHashMap<Integer,Map<String,Object>>();
    for (Map<String,Object> err : errors) {
      Integer number = (Integer)err.get(ERROR_SEGMENT_NUMBER);
      Map<String,Object> segment = segments.get(number);
      if (segment == null) {
        if (segments.size() == 999) {
          continue;
        }
        Map<String,Object> ucs = new LinkedHashMap<String,Object>();
        ucs.put("UCS01", number);
        segment = new LinkedHashMap<String,Object>();
        segment.put("UCS", ucs);
        segments.put(number, segment);
      }
      int element = ((Integer)err.get(ERROR_ELEMENT)).intValue();
      if (element == 0) {
        Map<String,Object> ucs = (Map<String,Object>)segment.get("UCS");
        if (!ucs.containsKey("UCS02")) {
          ucs.put("UCS02", err.get(ERROR_CODE));
        }
        continue;
      }
      List<Map<String,Object>> ucds = (List<Map<String,Object>>)segment.get("UCD");
      if (ucds == null) {
        ucds = new ArrayList<Map<String,Object>>();
        segment.put("UCD", ucds);
      }
      if (ucds.size() < 99) {
        Map<String,Object> ucd = new LinkedHashMap<String,Object>();
        ucd.put("UCD01", err.get(ERROR_CODE));
        EdifactSchemaDefs.putValue(ucd, "UCD0201", element);
        putPositive(ucd, "UCD0202", (Integer)err.get(ERROR_COMPONENT));
        if (syntax4) {
          putPositive(ucd, "UCD0203", (Integer)err.get(ERROR_REPETITION));
        }
        ucds.add(ucd);
      }
    }
    if (!segments.isEmpty()) {
      message.put(loopKey, new ArrayList<Map<String,Object>>(segments.values()));
    }
    if (group == null) {
      messages.add(message);
    } else {
      ((List<Map<String,Object>>)group.get("SG4")).add(message);
    }
  }

  /**
   * The CONTRL message map, shaped like a read message: the interchange values with sender and
   * recipient swapped, the message header and the CONTRL segments and loops.
   */
  @SuppressWarnings("unchecked")
  Map<String,Object> message() {
    // Flat like the read interchange values, sender and recipient swapped.
    String[] keys = { EdifactSchemaDefs.interHeadRecipientIdentKey(), EdifactSchemaDefs.interHeadSenderIdentKey(),
      EdifactSchemaDefs.interHeadRecipientQualKey(), EdifactSchemaDefs.interHeadSenderQualKey(),
      EdifactSchemaDefs.interHeadSenderIdentKey(), EdifactSchemaDefs.interHeadRecipientIdentKey(),
      EdifactSchemaDefs.interHeadSenderQualKey(), EdifactSchemaDefs.interHeadRecipientQualKey(),
      EdifactSchemaDefs.interHeadTestKey(), EdifactSchemaDefs.interHeadTestKey() };
    Map<String,Object> inter = new HashMap<String,Object>();
    for (int i = 0; i < keys.length; i += 2) {
      if (unb.get(keys[i]) != null) {
        inter.put(keys[i + 1], unb.get(keys[i]));
      }
    }
    Map<String,Object> unh = new HashMap<String,Object>();
    unh.put(EdifactSchemaDefs.msgHeadMessageTypeKey(), "CONTRL");
    unh.put(EdifactSchemaDefs.msgHeadMessageVersionKey(), syntax4 ? "4" : "D");
    unh.put(EdifactSchemaDefs.msgHeadMessageReleaseKey(), syntax4 ? "1" : "3");
    unh.put(EdifactSchemaDefs.msgHeadAgencyKey(), "UN");
    Map<String,Object> contrl = new LinkedHashMap<String,Object>();
    contrl.put(SchemaJavaValues.interchangeKey(), inter);
    contrl.put(EdifactSchemaDefs.msgHeadKey(), unh);
    contrl.put("UCI", uci);
    // Action 4 rejects all lower levels, which are then left out.
    boolean rejected = REJECTED.equals(uci.get("UCI04"));
    if (!messages.isEmpty() && !rejected) {
      contrl.put("SG1", messages);
    }
    if (!groups.isEmpty() && !rejected) {
      for (Map<String,Object> group : groups) {
        if (((List<Map<String,Object>>)group.get("SG4")).isEmpty()
            || REJECTED.equals(((Map<String,Object>)group.get("UCF")).get("UCF04"))) {
          group.remove("SG4");
        }
      }
      contrl.put("SG3", groups);
    }
    return contrl;
  }

  /** Keys of the error maps that the parser lists. */
  static final String ERROR_CODE = "ErrorCode";
  static final String ERROR_TEXT = "Text";
  static final String ERROR_FATAL = "Fatal";
  static final String ERROR_SEGMENT_TAG = "SegmentTag";
  static final String ERROR_SEGMENT_NUMBER = "SegmentNumber";
  static final String ERROR_ELEMENT = "ElementPosition";
  static final String ERROR_COMPONENT = "ComponentPosition";
  static final String ERROR_REPETITION = "Repetition";

  /**
   * Sets the action of a response segment at a position, then the error code and the service
   * segment tag when given.
   */
  private static void setResult(Map<String,Object> seg, String tag, int position, String action,
      SyntaxError error, String segTag) {
    seg.put(tag + "0" + position, action);
    if (error != null) {
      seg.put(tag + "0" + (position + 1), error.code);
    }
    if (segTag != null) {
      seg.put(tag + "0" + (position + 2), segTag);
    }
  }

  /** Copies a value, put as EdifactSchemaDefs.putValue does. */
  private static void copy(Map<String,Object> from, String fromKey, Map<String,Object> to, String toKey) {
    EdifactSchemaDefs.putValue(to, toKey, from.get(fromKey));
  }

  private static void putPositive(Map<String,Object> map, String key, Integer value) {
    if (value != null && value.intValue() > 0) {
      EdifactSchemaDefs.putValue(map, key, value);
    }
  }
} // end of class EdifactAcknowledgment
