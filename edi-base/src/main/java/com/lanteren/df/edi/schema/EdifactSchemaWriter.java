/*
 * Writes one EDIFACT interchange per write call: it builds an EdifactWriter from the config, fixes
 * a single date and time, then writes the UNB, either the ungrouped messages or each group (UNG,
 * messages, UNE), and the UNZ. writeInterchange sets the writer, context, date and time fields
 * before writeGroup and writeMessage read them, so those two run only inside it. References are
 * drawn in writing order: contextToken first, then nextInterchange, then nextGroup before each
 * group's messages, and nextMessage for each message.
 */
package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.EdifactConstants;
import com.lanteren.df.edi.lexical.EdifactWriter;
import com.lanteren.df.edi.lexical.WriteException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.runtime.BoxedUnit;
import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * Writes an EDIFACT interchange from a map shaped like the one EdifactInterchangeParser returns:
 * the UNB from the Interchange values, then the messages of the messages map, each written with
 * the structure under SchemaJavaValues.structureSchema(). Messages whose maps carry equal Group
 * values go together between a UNG and a UNE. References come from the number provider, dates and
 * times are those of the writing.
 */
public class EdifactSchemaWriter extends SchemaWriter {
  private final OutputStream stream;
  private final EdifactNumberProvider numberProvider;
  private final EdifactWriterConfig config;

  /**
   * Per-interchange state, replaced by each writeInterchange call and shared with writeGroup and
   * writeMessage.
   */
  private EdifactWriter writer;
  private String context;
  private String date;
  private String time;

  /** A message to write with its identifier. */
  private static class Message {
    /**
     * The caller's message map, which also carries the structure under
     * SchemaJavaValues.structureSchema() and any UNH values under msgHeadKey().
     */
    Map<String,Object> data;
    String type;
    String version;
    String release;
    String agency;
  }

  public EdifactSchemaWriter(OutputStream stream, EdifactNumberProvider numberProvider,
      EdifactWriterConfig config) {
    this.stream = stream;
    this.numberProvider = numberProvider;
    this.config = config;
  }

  /**
   * Writes the interchange and flushes the output, which is left open.
   * @return a Failure when the map cannot be written
   */
  public Try<BoxedUnit> write(Map<String,Object> map) {
    // Any exception, including the WriteException for missing config or mixed grouping and a
    // ClassCastException from a wrongly shaped map, becomes a Failure instead of being thrown.
    try {
      writeInterchange(map);
      return new Success<BoxedUnit>(BoxedUnit.UNIT);
    } catch (Exception e) {
      return new Failure<BoxedUnit>(e);
    }
  }

  @SuppressWarnings("unchecked")
  private void writeInterchange(Map<String,Object> map) throws IOException {
    EdifactConstants.SyntaxVersion version = config.getSyntaxVersion();
    EdifactConstants.SyntaxIdentifier ident = config.getSyntaxIdentifier();
    if (version == null || ident == null) {
      throw new WriteException("syntax identifier and version are required");
    }
    boolean syntax4 = version == EdifactConstants.SyntaxVersion.VERSION4;
    // Delimiter order is data element separator, component separator, repetition separator,
    // segment terminator, release character; syntax 3 has no repetition separator, so its standard
    // holds a space there.
    String standard = syntax4 ? "+:*'?" : "+: '?";
    char[] delims = ((config.getDelimiters() == null) ? standard : config.getDelimiters()).toCharArray();
    // A repetition separator meaning none is turned into a space so the comparison below matches
    // the standard: "+:U'?" becomes "+: '?", which equals the syntax 3 standard and needs no UNA.
    if (optional(delims[2]) < 0) {
      delims[2] = ' ';
    }
    // A UNA is written when forced, when any delimiter differs from the version's standard, or
    // when the decimal mark is not '.'.
    boolean writeUNA = config.isForceUNA() || !new String(delims).equals(standard)
      || config.getDecimalMark() != '.';
    Charset charset = (config.getCharset() == null) ? ident.charset() : config.getCharset();
    // The syntax identifier's own character table is used only when enforcing and it has one;
    // otherwise the allowed characters are those the charset can encode, null for a UTF charset.
    boolean[] flags = (config.isEnforceCharacterSet() && ident.flags() != null) ? ident.flags()
      : encodable(charset);
    // The release character is passed only when releasing delimiters is on; otherwise -1 means no
    // release character.
    writer = new EdifactWriter(stream, charset, delims[0], delims[1], optional(delims[2]), delims[3],
      config.getLineEnding(), config.isReleaseDelimiters() ? optional(delims[4]) : -1,
      config.getSubstitutionChar(), config.getDecimalMark(), flags, writeUNA);
    Date now = new Date();
    // Syntax 4 dates carry the century (8 digits), earlier versions 6; the values are computed
    // once so UNB and every UNG share them.
    date = new SimpleDateFormat(syntax4 ? "yyyyMMdd" : "yyMMdd").format(now);
    time = new SimpleDateFormat("HHmm").format(now);

    Map<String,Object> unb = new LinkedHashMap<String,Object>();
    Object inter = map.get(SchemaJavaValues.interchangeKey());
    if (inter instanceof Map) {
      // Caller values go in first, so the syntax, version, date, time and reference put below
      // replace any given ones.
      unb.putAll((Map<String,Object>)inter);
    }
    unb.put(EdifactSchemaDefs.interHeadSyntaxIdentKey(), ident.code());
    unb.put(EdifactSchemaDefs.interHeadSyntaxVersionKey(), version.code());
    unb.put(EdifactSchemaDefs.interHeadDateKey(), date);
    unb.put(EdifactSchemaDefs.interHeadTimeKey(), time);
    // Absent sender or recipient values reach the provider as null.
    context = numberProvider.contextToken(text(unb, EdifactSchemaDefs.interHeadSenderIdentKey()),
      text(unb, EdifactSchemaDefs.interHeadSenderQualKey()),
      text(unb, EdifactSchemaDefs.interHeadRecipientIdentKey()),
      text(unb, EdifactSchemaDefs.interHeadRecipientQualKey()));
    String ref = numberProvider.nextInterchange(context);
    unb.put(EdifactSchemaDefs.interHeadReferenceKey(), ref);

    // Messages without group values, and those with, by equal group values in order of appearance.
    List<Message> single = new ArrayList<Message>();
    // Keys are the group maps themselves, so messages whose group maps are equal by Map.equals
    // share a group, and groups keep the order of their first message.
    Map<Map<String,Object>,List<Message>> groups = new LinkedHashMap<Map<String,Object>,List<Message>>();
    Object messages = map.get(EdifactSchemaDefs.messagesMap());
    Map<String,Object> versions = (messages instanceof Map) ? (Map<String,Object>)messages
      : Collections.<String,Object>emptyMap();
    for (Map.Entry<String,Object> versionEntry : versions.entrySet()) {
      for (Map.Entry<String,Object> typeEntry : ((Map<String,Object>)versionEntry.getValue()).entrySet()) {
        for (Map<String,Object> data : (List<Map<String,Object>>)typeEntry.getValue()) {
          Message msg = message(data, versionEntry.getKey(), typeEntry.getKey());
          Object group = data.get(SchemaJavaValues.groupKey());
          // An empty group map counts as no group.
          if (group instanceof Map && !((Map<?,?>)group).isEmpty()) {
            List<Message> list = groups.get(group);
            if (list == null) {
              list = new ArrayList<Message>();
              groups.put((Map<String,Object>)group, list);
            }
            list.add(msg);
          } else {
            single.add(msg);
          }
        }
      }
    }
    if (!single.isEmpty() && !groups.isEmpty()) {
      throw new WriteException("messages with and without group values cannot share an interchange");
    }

    // nestedValues moves the component keys such as UNB0201 into composite maps, the form the
    // writer takes.
    writer.init(EdifactSchemaDefs.nestedValues(unb));
    for (Message msg : single) {
      writeMessage(msg);
    }
    for (Map.Entry<Map<String,Object>,List<Message>> entry : groups.entrySet()) {
      writeGroup(entry.getKey(), entry.getValue());
    }
    Map<String,Object> unz = new LinkedHashMap<String,Object>();
    // UNZ01 counts groups when there are any, else messages: three messages in two groups give 2.
    unz.put("UNZ01", Integer.valueOf(groups.isEmpty() ? single.size() : groups.size()));
    unz.put("UNZ02", ref);
    writer.term(unz);
    writer.flush();
  }

  /** Writes a group: UNG, messages and UNE. */
  private void writeGroup(Map<String,Object> values, List<Message> msgs) throws IOException {
    // The group map is copied because it is also a key of the groups map, and filling defaults
    // into it would change its equality.
    Map<String,Object> ung = new LinkedHashMap<String,Object>(values);
    Message first = msgs.get(0);
    // Missing UNG01, UNG06, UNG0701 and UNG0702 come from the group's first message.
    setDefault(ung, EdifactSchemaDefs.groupHeadIdentKey(), first.type);
    setDefault(ung, EdifactSchemaDefs.groupHeadAgencyKey(), first.agency);
    setDefault(ung, EdifactSchemaDefs.groupHeadVersionKey(), first.version);
    setDefault(ung, EdifactSchemaDefs.groupHeadReleaseKey(), first.release);
    ung.put(EdifactSchemaDefs.groupHeadDateKey(), date);
    ung.put(EdifactSchemaDefs.groupHeadTimeKey(), time);
    // The group reference is drawn before any of the group's messages, so every nextMessage call
    // for them follows it.
    String ref = numberProvider.nextGroup(context, text(ung, EdifactSchemaDefs.groupHeadSenderIdentKey()),
      text(ung, EdifactSchemaDefs.groupHeadSenderQualKey()),
      text(ung, EdifactSchemaDefs.groupHeadRecipientIdentKey()),
      text(ung, EdifactSchemaDefs.groupHeadRecipientQualKey()));
    ung.put(EdifactSchemaDefs.groupHeadReferenceKey(), ref);
    // UNE is passed unnested because its two keys are simple values.
    writer.writeSegment(EdifactSchemaDefs.UNGSegment(), EdifactSchemaDefs.nestedValues(ung));
    for (Message msg : msgs) {
      writeMessage(msg);
    }
    Map<String,Object> une = new LinkedHashMap<String,Object>();
    une.put("UNE01", Integer.valueOf(msgs.size()));
    une.put("UNE02", ref);
    writer.writeSegment(EdifactSchemaDefs.UNESegment(), une);
  }

  /** Writes a message: UNH, the body by its structure and UNT. */
  private void writeMessage(Message msg) throws IOException {
    Object structure = msg.data.get(SchemaJavaValues.structureSchema());
    // This check runs before this message's UNH is written, though earlier messages and groups may
    // already be out.
    if (!(structure instanceof EdiSchema.Structure)) {
      throw new WriteException("no structure given for message " + msg.type);
    }
    Map<String,Object> unh = new LinkedHashMap<String,Object>();
    Object header = msg.data.get(EdifactSchemaDefs.msgHeadKey());
    if (header instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String,Object> values = (Map<String,Object>)header;
      unh.putAll(values);
    }
    // The identifier resolved by message() overwrites the header's own four values so UNH matches
    // the reference request below.
    unh.put(EdifactSchemaDefs.msgHeadMessageTypeKey(), msg.type);
    unh.put(EdifactSchemaDefs.msgHeadMessageVersionKey(), msg.version);
    unh.put(EdifactSchemaDefs.msgHeadMessageReleaseKey(), msg.release);
    unh.put(EdifactSchemaDefs.msgHeadAgencyKey(), msg.agency);
    String ref = numberProvider.nextMessage(context, msg.type, msg.version, msg.release, msg.agency);
    unh.put(EdifactSchemaDefs.msgHeadReferenceKey(), ref);
    writer.writeSegment(EdifactSchemaDefs.UNHSegment(), EdifactSchemaDefs.nestedValues(unh));
    int count = writeStructure(writer, (EdiSchema.Structure)structure, msg.data);
    Map<String,Object> unt = new LinkedHashMap<String,Object>();
    // writeStructure returns the number of body segments; UNT01 also counts UNH and UNT, so 5 body
    // segments give 7.
    unt.put("UNT01", Integer.valueOf(count + 2));
    unt.put("UNT02", ref);
    writer.writeSegment(EdifactSchemaDefs.UNTSegment(), unt);
  }

  /**
   * A message with its identifier: from its header values, else type from the messages map key
   * and version and release from the version key ("D96A" is version D, release 96A), agency UN.
   */
  @SuppressWarnings("unchecked")
  private static Message message(Map<String,Object> data, String versionKey, String type) {
    Object header = data.get(EdifactSchemaDefs.msgHeadKey());
    Map<String,Object> unh = (header instanceof Map) ? (Map<String,Object>)header
      : Collections.<String,Object>emptyMap();
    Message msg = new Message();
    msg.data = data;
    msg.type = nonnull(text(unh, EdifactSchemaDefs.msgHeadMessageTypeKey()), type);
    // Header values win; otherwise "D96A" gives version "D" and release "96A".
    msg.version = nonnull(text(unh, EdifactSchemaDefs.msgHeadMessageVersionKey()), versionKey.substring(0, 1));
    msg.release = nonnull(text(unh, EdifactSchemaDefs.msgHeadMessageReleaseKey()), versionKey.substring(1));
    msg.agency = nonnull(text(unh, EdifactSchemaDefs.msgHeadAgencyKey()), "UN");
    return msg;
  }

  /**
   * Characters the charset can encode, by code, or null for a Unicode charset, which encodes
   * them all.
   */
  private static boolean[] encodable(Charset charset) {
    // Charsets named from "UTF" give null, meaning every character may be written.
    if (charset.name().startsWith("UTF")) {
      return null;
    }
    CharsetEncoder encoder = charset.newEncoder();
    // One flag for each char code; surrogates are left false because a lone surrogate is not
    // encodable by itself.
    boolean[] flags = new boolean[Character.MAX_VALUE + 1];
    for (int chr = 0; chr <= Character.MAX_VALUE; chr++) {
      flags[chr] = !Character.isSurrogate((char)chr) && encoder.canEncode((char)chr);
    }
    return flags;
  }

  /** A delimiter that may be absent: a space, a NUL or 'U' stands for none. */
  private static int optional(char chr) {
    // Any other character is returned as its code, so '*' yields 42.
    return (chr == ' ' || chr == '\0' || chr == 'U') ? -1 : chr;
  }

  private static void setDefault(Map<String,Object> map, String key, String value) {
    // Only an absent or null value is replaced; a value given by the caller stays.
    if (map.get(key) == null) {
      map.put(key, value);
    }
  }

  private static String nonnull(String value, String dflt) {
    return (value == null) ? dflt : value;
  }

  private static String text(Map<String,Object> map, String key) {
    Object value = map.get(key);
    // Any value type is accepted through toString, so numbers work as text; an absent key gives
    // null.
    return (value == null) ? null : value.toString();
  }
} // end of class EdifactSchemaWriter
