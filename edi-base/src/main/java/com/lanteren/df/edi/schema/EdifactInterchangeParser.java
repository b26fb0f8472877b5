package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.EdiLexer;
import com.lanteren.df.edi.lexical.EdifactConstants;
import com.lanteren.df.edi.lexical.LexicalException;
import com.lanteren.df.edi.lexical.SegmentToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * Reads one EDIFACT interchange (UNA, UNB, groups or messages, UNZ) into a map, asking an envelope
 * handler how to treat the interchange, each group and each message, and builds the CONTRL that
 * acknowledges it.
 * <p>
 * The result holds the delimiters (data, component, repetition, segment terminator and release
 * characters; a space for no repetition separator, NUL for no release character, so that the
 * five stay distinct as writing requires), the UNB values, the accepted messages by version and
 * release then type, each with its interchange, group and header values and its errors, the
 * generated CONTRL (when the UNB asks for one or something was rejected) and every error found.
 * An error is a map with the keys ErrorCode (syntax error code), Text, Fatal, SegmentTag,
 * SegmentNumber (position in the message, the UNH being 1, or 0 outside a message),
 * ElementPosition, ComponentPosition and Repetition (0 when none), and InterchangeReference,
 * GroupReference and MessageReference where they apply.
 */
public class EdifactInterchangeParser extends SchemaParser {
  private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

  private final InputStream stream;
  private final String delimiters;
  private final EdifactEnvelopeHandler handler;

  /** Segment read ahead and not used yet, or null. */
  private SegmentToken pending;
  private EdiLexer lexer;
  private EdifactConstants.SyntaxIdentifier syntaxIdentifier;
  /** Parser settings of the interchange. */
  private EdifactParserConfig config = new EdifactParserConfig(false, false, false, false, false,
    false, false, false, -1);
  private EdifactAcknowledgment ack;
  private Map<String,Object> unb;
  private String interchangeRef;
  private boolean interchangeRejected;
  private boolean anyRejected;
  private final List<Map<String,Object>> errors = new ArrayList<Map<String,Object>>();
  /** Messages accepted so far, kept until the interchange ends well. */
  private final List<Map<String,Object>> accepted = new ArrayList<Map<String,Object>>();

  /**
   * @param stream input, read to its end
   * @param delimiters data, component, repetition, segment terminator and release characters used
   * when the interchange has no UNA, or null for the standard ones
   * @param handler envelope handler
   */
  public EdifactInterchangeParser(InputStream stream, String delimiters, EdifactEnvelopeHandler handler) {
    this.stream = stream;
    this.delimiters = delimiters;
    this.handler = handler;
  }

  /**
   * Reads the interchange.
   * @return the result map, or a Failure when the input cannot be read as an interchange
   */
  public Try<Map<String,Object>> parse() {
    try {
      return new Success<Map<String,Object>>(parseInterchange());
    } catch (Exception e) {
      return new Failure<Map<String,Object>>(e);
    }
  }

  private Map<String,Object> parseInterchange() throws IOException, LexicalException {
    byte[] bytes = readAll(stream);
    int start = 0;
    if (bytes.length >= 3 && (bytes[0] & 0xff) == 0xef && (bytes[1] & 0xff) == 0xbb && (bytes[2] & 0xff) == 0xbf) {
      start = 3;
    }
    while (start < bytes.length && Character.isWhitespace(bytes[start])) {
      start++;
    }
    char[] delims = null;
    if (new String(bytes, start, Math.min(3, bytes.length - start), LATIN1).equals("UNA")) {
      if (bytes.length < start + 9) {
        throw new LexicalException("Incomplete UNA segment");
      }
      String una = new String(bytes, start + 3, 6, LATIN1);
      // UNA order: component, data, decimal mark, release, repetition, terminator.
      delims = new char[] { una.charAt(1), una.charAt(0), una.charAt(4), una.charAt(5),
        una.charAt(3) == ' ' ? '\0' : una.charAt(3) };
      start += 9;
    } else if (delimiters != null) {
      delims = delimiters.toCharArray();
    }

    // Peek at the UNB for the syntax identifier and version before decoding the text.
    char[] peekDelims = (delims == null) ? "+:*'?".toCharArray() : delims;
    SegmentToken token = newLexer(new InputStreamReader(new ByteArrayInputStream(bytes, start,
      bytes.length - start), LATIN1), peekDelims).next();
    if (token == null || !token.tag.equals("UNB")) {
      throw new LexicalException("Interchange does not start with UNB");
    }
    String syntaxId = value(token, 0, 0);
    String version = value(token, 0, 1);
    syntaxIdentifier = EdifactConstants.EDIFACT_CHARSETS.get(syntaxId);
    if (syntaxIdentifier == null || syntaxIdentifier.charset() == null) {
      throw new LexicalException("Unsupported syntax identifier " + syntaxId);
    }
    if (delims == null) {
      delims = new char[] { '+', ':',
        EdifactConstants.SyntaxVersion.VERSION4.code().equals(version) ? '*' : ' ', '\'', '?' };
    }
    Reader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes, start,
      bytes.length - start), syntaxIdentifier.charset()));
    lexer = newLexer(reader, delims);
    parseBody();
    // Only one interchange is read: nothing but white space may follow the UNZ.
    int chr;
    while ((chr = reader.read()) >= 0) {
      if (!Character.isWhitespace(chr) && chr != 0x1a) {
        throw new LexicalException("Data after the UNZ of interchange " + interchangeRef);
      }
    }

    Map<String,Object> result = new LinkedHashMap<String,Object>();
    result.put(SchemaJavaValues.delimiterCharacters(), new String(delims));
    result.put(SchemaJavaValues.interchangeKey(), unb);
    Map<String,Map<String,List<Map<String,Object>>>> messages =
      new LinkedHashMap<String,Map<String,List<Map<String,Object>>>>();
    if (!interchangeRejected) {
      for (Map<String,Object> msg : accepted) {
        @SuppressWarnings("unchecked")
        Map<String,Object> unh = (Map<String,Object>)msg.get(EdifactSchemaDefs.msgHeadKey());
        String versionKey = text(unh, EdifactSchemaDefs.msgHeadMessageVersionKey())
          + text(unh, EdifactSchemaDefs.msgHeadMessageReleaseKey());
        Map<String,List<Map<String,Object>>> types = messages.get(versionKey);
        if (types == null) {
          types = new LinkedHashMap<String,List<Map<String,Object>>>();
          messages.put(versionKey, types);
        }
        String type = text(unh, EdifactSchemaDefs.msgHeadMessageTypeKey());
        if (!types.containsKey(type)) {
          types.put(type, new ArrayList<Map<String,Object>>());
        }
        types.get(type).add(msg);
      }
    }
    result.put(EdifactSchemaDefs.messagesMap(), messages);
    List<Map<String,Object>> acks = new ArrayList<Map<String,Object>>();
    if (anyRejected || "1".equals(text(unb, EdifactSchemaDefs.interHeadAckreqKey()))) {
      acks.add(ack.message());
    }
    result.put(SchemaJavaValues.functionalAcksGenerated(), acks);
    result.put(SchemaJavaValues.errorListKey(), errors);
    return result;
  }

  private static EdiLexer newLexer(Reader reader, char[] delims) {
    return new EdiLexer(reader, delims[0], delims[1], optional(delims[2]), delims[3], optional(delims[4]));
  }

  /** A delimiter that may be absent: a space, a NUL or 'U' stands for none. */
  private static int optional(char chr) {
    return (chr == ' ' || chr == '\0' || chr == 'U') ? -1 : chr;
  }

  /** Reads from the UNB to the UNZ. */
  private void parseBody() throws IOException, LexicalException {
    SegmentToken token = lexer.next();
    List<EdiError> envErrors = new ArrayList<EdiError>();
    unb = EdifactSchemaDefs.flatValues(parseSegment(EdifactSchemaDefs.UNBSegment(), token, 0, envErrors));
    interchangeRef = text(unb, EdifactSchemaDefs.interHeadReferenceKey());
    String version = text(unb, EdifactSchemaDefs.interHeadSyntaxVersionKey());
    ack = new EdifactAcknowledgment(unb, EdifactConstants.SyntaxVersion.VERSION4.code().equals(version));
    addErrors(envErrors, null);
    EdiError fatal = firstFatal(envErrors);
    if (EdifactConstants.SyntaxVersion.fromCode(version) == null) {
      rejectInterchange(EdifactAcknowledgment.SyntaxError.SYNTAX_VERSION_NOT_SUPPORTED, "UNB",
        "Syntax version " + version + " not supported");
    } else if (fatal != null) {
      rejectInterchange(EdifactAcknowledgment.errorCode(fatal.getKind()), "UNB", fatal.getText());
    } else {
      try {
        Object answer = handler.handleUnb(unb);
        if (answer instanceof EdifactParserConfig) {
          config = (EdifactParserConfig)answer;
        }
      } catch (EdifactInterchangeException e) {
        rejectInterchange(e.getCode(), "UNB", e.getMessage());
      }
    }

    int count = 0;
    while (true) {
      token = next();
      if (token.tag.equals("UNZ")) {
        envErrors.clear();
        Map<String,Object> unz = parseSegment(EdifactSchemaDefs.UNZSegment(), token, 0, envErrors);
        addErrors(envErrors, null);
        EdifactAcknowledgment.SyntaxError error = checkCounts(unz, "UNZ", count, interchangeRef);
        if (error != null && !interchangeRejected) {
          rejectInterchange(error, "UNZ", error.text + " in UNZ");
        }
        return;
      } else if (token.tag.equals("UNG")) {
        count++;
        parseGroup(token);
      } else if (token.tag.equals("UNH")) {
        count++;
        parseMessage(token, null, null, accepted);
      } else if (!interchangeRejected) {
        rejectInterchange(EdifactAcknowledgment.SyntaxError.INVALID_OCCURRENCE, token.tag,
          "Segment " + token.tag + " outside a message");
      }
    }
  }

  /** Reads a group from its UNG to its UNE. */
  private void parseGroup(SegmentToken header) throws IOException, LexicalException {
    List<EdiError> envErrors = new ArrayList<EdiError>();
    Map<String,Object> ung = EdifactSchemaDefs.flatValues(parseSegment(EdifactSchemaDefs.UNGSegment(),
      header, 0, envErrors));
    String groupRef = text(ung, EdifactSchemaDefs.groupHeadReferenceKey());
    addErrors(envErrors, groupRef);
    Map<String,Object> ackGroup = null;
    EdifactAcknowledgment.SyntaxError groupError = null;
    String errorTag = "UNG";
    if (!interchangeRejected) {
      ackGroup = ack.addGroup(ung);
      EdiError fatal = firstFatal(envErrors);
      if (fatal != null) {
        groupError = EdifactAcknowledgment.errorCode(fatal.getKind());
      } else {
        try {
          groupError = handler.handleUng(ung);
        } catch (EdifactInterchangeException e) {
          rejectInterchange(e.getCode(), "UNG", e.getMessage());
        }
      }
    }
    boolean skip = interchangeRejected || groupError != null;
    List<Map<String,Object>> groupAccepted = new ArrayList<Map<String,Object>>();
    int count = 0;
    String text = (groupError == null) ? null : "Group " + groupRef + " rejected";
    while (true) {
      SegmentToken token = next();
      if (token.tag.equals("UNE")) {
        envErrors.clear();
        Map<String,Object> une = parseSegment(EdifactSchemaDefs.UNESegment(), token, 0, envErrors);
        addErrors(envErrors, groupRef);
        if (!skip) {
          groupError = checkCounts(une, "UNE", count, groupRef);
          errorTag = "UNE";
          text = (groupError == null) ? null : groupError.text + " in UNE";
        }
        break;
      } else if (token.tag.equals("UNH")) {
        count++;
        parseMessage(token, ung, skip ? null : ackGroup, skip ? null : groupAccepted);
      } else if (token.tag.equals("UNG") || token.tag.equals("UNZ")) {
        pending = token;
        if (!skip) {
          groupError = EdifactAcknowledgment.SyntaxError.MISSING;
          errorTag = "UNE";
          text = "Group " + groupRef + " has no UNE";
        }
        break;
      } else if (!skip) {
        groupError = EdifactAcknowledgment.SyntaxError.INVALID_OCCURRENCE;
        errorTag = token.tag;
        text = "Segment " + token.tag + " outside a message";
        skip = true;
      }
    }
    if (groupError != null && !interchangeRejected) {
      anyRejected = true;
      ack.rejectGroup(ackGroup, groupError, errorTag);
      errors.add(errorMap(groupError, text, errorTag, 0, 0, 0, 0, groupRef, null));
    } else if (!interchangeRejected) {
      accepted.addAll(groupAccepted);
    }
  }

  /**
   * Reads a message from its UNH to its UNT.
   * @param ung values of the message's group, or null
   * @param ackGroup CONTRL entry of the group, or null for none
   * @param sink list of the accepted messages, or null to skip the message
   */
  private void parseMessage(SegmentToken header, Map<String,Object> ung, Map<String,Object> ackGroup,
      List<Map<String,Object>> sink) throws IOException, LexicalException {
    List<SegmentToken> body = new ArrayList<SegmentToken>();
    SegmentToken trailer = null;
    while (true) {
      SegmentToken token = next();
      if (token.tag.equals("UNT")) {
        trailer = token;
        break;
      } else if (token.tag.equals("UNH") || token.tag.equals("UNG") || token.tag.equals("UNE")
          || token.tag.equals("UNZ")) {
        pending = token;
        break;
      }
      body.add(token);
    }
    if (sink == null || interchangeRejected) {
      return;
    }
    applyConfig(config);
    List<EdiError> dataErrors = new ArrayList<EdiError>();
    Map<String,Object> unh = EdifactSchemaDefs.flatValues(parseSegment(EdifactSchemaDefs.UNHSegment(),
      header, 1, dataErrors));
    String groupRef = (ung == null) ? null : text(ung, EdifactSchemaDefs.groupHeadReferenceKey());
    String msgRef = text(unh, EdifactSchemaDefs.msgHeadReferenceKey());
    EdifactAcknowledgment.SyntaxError msgError = null;
    String errorTag = null;
    String text = null;
    if (trailer == null) {
      msgError = EdifactAcknowledgment.SyntaxError.MISSING;
      errorTag = "UNT";
      text = "Message " + msgRef + " has no UNT";
    } else {
      Map<String,Object> unt = parseSegment(EdifactSchemaDefs.UNTSegment(), trailer, body.size() + 2,
        dataErrors);
      msgError = checkCounts(unt, "UNT", body.size() + 2, msgRef);
      errorTag = (msgError == null) ? null : "UNT";
      text = (msgError == null) ? null : msgError.text + " in UNT";
    }
    Map<String,Object> msg = null;
    if (msgError == null && firstFatal(dataErrors) == null) {
      Object answer;
      try {
        answer = handler.handleUnh(unh);
      } catch (EdifactInterchangeException e) {
        rejectInterchange(e.getCode(), "UNH", e.getMessage());
        return;
      }
      if (answer instanceof EdifactStructureConfig) {
        EdifactStructureConfig structConfig = (EdifactStructureConfig)answer;
        EdifactParserConfig msgConfig = (structConfig.getParserConfig() == null) ? config
          : structConfig.getParserConfig();
        applyConfig(msgConfig);
        msg = parseStructure(structConfig.getStructure(), substitute(body, msgConfig.getSubstitutionChar()),
          2, dataErrors);
      } else {
        msgError = (answer instanceof EdifactAcknowledgment.SyntaxError)
          ? (EdifactAcknowledgment.SyntaxError)answer : EdifactAcknowledgment.SyntaxError.NO_AGREEMENT;
        errorTag = "UNH";
        text = "Message " + msgRef + " rejected";
      }
    }
    // The envelope segments that follow are read as the UNB is, without the message's flags.
    failFlags = new boolean[7];
    characterFlags = null;
    boolean rejected = msgError != null || firstFatal(dataErrors) != null;
    List<Map<String,Object>> dataErrorMaps = new ArrayList<Map<String,Object>>();
    for (EdiError error : dataErrors) {
      dataErrorMaps.add(errorMap(EdifactAcknowledgment.errorCode(error.getKind()), error.getText(),
        error.getSegmentTag(), error.getSegmentNumber(), error.getElementPosition(),
        error.getComponentPosition(), error.getRepetition(), groupRef, msgRef, error.isFatal()));
    }
    List<Map<String,Object>> msgErrors = new ArrayList<Map<String,Object>>(dataErrorMaps);
    if (msgError != null) {
      msgErrors.add(errorMap(msgError, text, errorTag, 0, 0, 0, 0, groupRef, msgRef));
    }
    errors.addAll(msgErrors);
    ack.addMessage(ackGroup, unh, msgError, errorTag, rejected, dataErrorMaps);
    if (rejected) {
      anyRejected = true;
    } else {
      msg.put(SchemaJavaValues.interchangeKey(), unb);
      if (ung != null) {
        msg.put(SchemaJavaValues.groupKey(), ung);
      }
      msg.put(EdifactSchemaDefs.msgHeadKey(), unh);
      msg.put(SchemaJavaValues.errorListKey(), msgErrors);
      sink.add(msg);
    }
  }

  /** The next segment; the input must not end before the UNZ. */
  private SegmentToken next() throws IOException, LexicalException {
    SegmentToken token = pending;
    pending = null;
    if (token == null) {
      token = lexer.next();
    }
    if (token == null) {
      throw new LexicalException("Interchange " + interchangeRef + " ends without UNZ");
    }
    return token;
  }

  /** Takes the flags of a parser config. */
  private void applyConfig(EdifactParserConfig cfg) {
    failFlags = cfg.getFailFlags();
    characterFlags = syntaxIdentifier.flags();
  }

  /**
   * Puts the substitution character in place of each character not allowed, when the config
   * gives one and the syntax identifier limits the characters.
   */
  private List<SegmentToken> substitute(List<SegmentToken> body, int subst) {
    boolean[] flags = characterFlags;
    if (subst < 0 || flags == null) {
      return body;
    }
    for (SegmentToken token : body) {
      for (List<List<String>> element : token.values) {
        for (List<String> repetition : element) {
          for (int i = 0; i < repetition.size(); i++) {
            char[] chars = repetition.get(i).toCharArray();
            for (int j = 0; j < chars.length; j++) {
              if (chars[j] >= flags.length || !flags[chars[j]]) {
                chars[j] = (char)subst;
              }
            }
            repetition.set(i, new String(chars));
          }
        }
      }
    }
    return body;
  }

  /**
   * Checks the count and reference of a trailer (its values 01 and 02) against those expected.
   * @return the syntax error, or null when both match
   */
  private static EdifactAcknowledgment.SyntaxError checkCounts(Map<String,Object> trailer, String tag,
      int count, String ref) {
    String value = text(trailer, tag + "01");
    if (value == null || !value.equals(Integer.toString(count))) {
      return EdifactAcknowledgment.SyntaxError.COUNT_DOES_NOT_MATCH;
    }
    String trailerRef = text(trailer, tag + "02");
    if (trailerRef == null || !trailerRef.equals(ref)) {
      return EdifactAcknowledgment.SyntaxError.REFERENCES_DO_NOT_MATCH;
    }
    return null;
  }

  private void rejectInterchange(EdifactAcknowledgment.SyntaxError error, String tag, String text) {
    interchangeRejected = true;
    anyRejected = true;
    ack.rejectInterchange(error, tag);
    errors.add(errorMap(error, text, tag, 0, 0, 0, 0, null, null));
  }

  /** Lists envelope errors found outside a message. */
  private void addErrors(List<EdiError> envErrors, String groupRef) {
    for (EdiError error : envErrors) {
      errors.add(errorMap(EdifactAcknowledgment.errorCode(error.getKind()), error.getText(),
        error.getSegmentTag(), 0, error.getElementPosition(), error.getComponentPosition(),
        error.getRepetition(), groupRef, null, error.isFatal()));
    }
  }

  private static EdiError firstFatal(List<EdiError> list) {
    for (EdiError error : list) {
      if (error.isFatal()) {
        return error;
      }
    }
    return null;
  }

  private Map<String,Object> errorMap(EdifactAcknowledgment.SyntaxError code, String text, String tag,
      int segment, int element, int component, int repetition, String groupRef, String msgRef) {
    return errorMap(code, text, tag, segment, element, component, repetition, groupRef, msgRef, true);
  }

  private Map<String,Object> errorMap(EdifactAcknowledgment.SyntaxError code, String text, String tag,
      int segment, int element, int component, int repetition, String groupRef, String msgRef,
      boolean fatal) {
    Map<String,Object> map = new LinkedHashMap<String,Object>();
    map.put(EdifactAcknowledgment.ERROR_CODE, (code == null) ? null : code.code);
    map.put(EdifactAcknowledgment.ERROR_TEXT, (text == null && code != null) ? code.text : text);
    map.put(EdifactAcknowledgment.ERROR_FATAL, Boolean.valueOf(fatal));
    map.put(EdifactAcknowledgment.ERROR_SEGMENT_TAG, tag);
    map.put(EdifactAcknowledgment.ERROR_SEGMENT_NUMBER, Integer.valueOf(segment));
    map.put(EdifactAcknowledgment.ERROR_ELEMENT, Integer.valueOf(element));
    map.put(EdifactAcknowledgment.ERROR_COMPONENT, Integer.valueOf(component));
    map.put(EdifactAcknowledgment.ERROR_REPETITION, Integer.valueOf(repetition));
    map.put("InterchangeReference", interchangeRef);
    if (groupRef != null) {
      map.put("GroupReference", groupRef);
    }
    if (msgRef != null) {
      map.put("MessageReference", msgRef);
    }
    return map;
  }

  /** Text of a component of a segment token, or null. */
  private static String value(SegmentToken token, int element, int component) {
    if (token.values.size() <= element || token.values.get(element).isEmpty()) {
      return null;
    }
    List<String> comps = token.values.get(element).get(0);
    return (comps.size() <= component) ? null : comps.get(component);
  }

  private static String text(Map<String,Object> map, String key) {
    Object value = map.get(key);
    return (value == null) ? null : value.toString();
  }

  private static byte[] readAll(InputStream is) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int count;
    while ((count = is.read(buffer)) > 0) {
      out.write(buffer, 0, count);
    }
    return out.toByteArray();
  }
} // end of class EdifactInterchangeParser
