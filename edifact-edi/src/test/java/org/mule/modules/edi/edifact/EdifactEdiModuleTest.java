/*
 * Exercises the EDIFACT module loaded from edifact-config.xml. Text built by edi, msg and order
 * goes through read, and the resulting map is inspected with at, contrl and codes. Writes go
 * through write, which masks generated dates so that output can be compared as plain text. Several
 * tests change module settings and call onStart before the next write. Message and interchange
 * counters and remembered references carry over between calls on the same module, and some
 * assertions depend on that.
 */
package org.mule.modules.edi.edifact;

import static org.junit.Assert.*;

import com.lanteren.df.edi.lexical.EdifactConstants.SyntaxVersion;
import com.lanteren.df.edi.lexical.transformers.EdifactConstantsSyntaxVersionEnumTransformer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.*;
import org.junit.Before;
import org.junit.Test;
import org.mule.api.transformer.TransformerException;
import org.mule.host.LocalMuleContext;
import org.mule.host.LocalMuleEvent;
import org.mule.host.XmlConfigLoader;
import org.mule.modules.edi.edifact.EdifactEdiModule.EdifactCharacterEncoding;
import org.mule.modules.edi.edifact.EdifactEdiModule.EdifactDelimiterUsage;
import org.mule.modules.edi.edifact.adapters.EdifactEdiModuleInjectionAdapter;
import org.mule.modules.edi.edifact.transformers.*;
import org.mule.transformer.AbstractTransformer;

public class EdifactEdiModuleTest {
  /**
   * Envelope prefixes that still lack their reference. UNB3 is syntax 3 with a six-digit date and
   * UNB4 is syntax 4 with an eight-digit date; callers append the reference and any later fields.
   */
  private static final String UNB3 = "UNB+UNOC:3+SEND:14+RECV:ZZ+240115:1030+";
  private static final String UNB4 = "UNB+UNOC:4+SEND:14+RECV:ZZ+20240115:1030+";
  private static final String UNG = "UNG+ORDERS+GS+GR+20240115:1030+";
  private EdifactEdiModule module;

  /**
   * Runs before every test, so setter changes and counter values from one test never reach
   * another.
   */
  @Before
  public void load() throws Exception {
    module = (EdifactEdiModule) new XmlConfigLoader(new LocalMuleContext()).load("edifact-config.xml")
      .get("edifact");
  }

  /** Segments, each ended by ' and a line feed. */
  static String edi(String... segments) {
    StringBuilder text = new StringBuilder();
    for (String segment : segments) {
      // A UNA ends with its own terminator character, so only the line feed is added; e.g.
      // edi("UNA:+.?*'", "UNZ+1+R") gives "UNA:+.?*'\nUNZ+1+R'\n".
      text.append(segment).append(segment.startsWith("UNA") ? "\n" : "'\n");
    }
    return text.toString();
  }

  /** UNH, the body and UNT of an ORDERS message. */
  static String msg(String ref, String... body) {
    // The count covers the body plus UNH and UNT, so order's three body segments give UNT+5. The
    // UNT itself is left unterminated, so the result must be passed through edi to gain its ' and
    // line feed.
    return "UNH+" + ref + "+ORDERS:D:96A:UN'\n" + edi(body) + "UNT+" + (body.length + 2) + "+" + ref;
  }

  static String order(String ref) {
    return msg(ref, "BGM+220+PO" + ref, "DTM+137:20240115:102", "UNS+S");
  }

  Map<String,Object> read(String text) throws Exception {
    // The text is turned into bytes as ISO-8859-1, matching the configured character encoding, so
    // a character such as ö stays one byte.
    return module.read(new ByteArrayInputStream(text.getBytes("ISO-8859-1")), new LocalMuleEvent(text));
  }

  String write(Map<String,Object> map) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    module.write(map, null, null, null, null, null, null, null, null, new LocalMuleEvent(map))
      .write(new LocalMuleEvent(""), out);
    // Any six digits, one non-word character and four digits become DATE. This hides the
    // write-time UNB and UNG dates of syntax 3. Eight-digit dates such as 20240115:102 fail the
    // word boundary and stay as they are.
    return out.toString("ISO-8859-1").replaceAll("\\b\\d{6}\\W\\d{4}\\b", "DATE");
  }

  /** The value at a path of map keys and list indexes. */
  @SuppressWarnings("rawtypes")
  static Object at(Object node, Object... path) {
    for (Object step : path) {
      // Integer steps index a list and any other step keys a map. A null reached before the last
      // step throws NullPointerException, while a missing final key just returns null.
      node = (step instanceof Integer) ? ((List) node).get((Integer) step) : ((Map) node).get(step);
    }
    return node;
  }

  static Object contrl(Map<String,Object> result, Object... path) {
    // Resolves the path inside the first CONTRL in FunctionalAcksGenerated.
    return at(at(result, "FunctionalAcksGenerated", 0), path);
  }

  static List<Object> codes(Map<String,Object> result) {
    List<Object> codes = new ArrayList<Object>();
    // Collects the ErrorCode of every entry in Errors, in their order.
    for (Object error : (List<?>) result.get("Errors")) {
      codes.add(at(error, "ErrorCode"));
    }
    return codes;
  }

  @Test // job: the XML config gives a started module with its attributes and schemas
  public void configLoadsStartedModule() {
    assertTrue(module instanceof EdifactEdiModuleInjectionAdapter);
    assertEquals("SEND", module.getInterchangeIdPartner());
    assertEquals(EdifactCharacterEncoding.ISO8859_1, module.getCharacterEncoding());
    assertEquals(SyntaxVersion.VERSION3, module.getSendSyntaxVersion());
    assertEquals(Character.valueOf('1'), module.getDefaultTestIndicator());
    assertEquals(Arrays.asList("/edifact/d96a/ORDERS.esl"), module.getSchemas());
    assertTrue(module.getCombinedSchema().structures().contains("ORDERS"));
    assertTrue(module.getCombinedSchema().structures().contains("CONTRL"));
  }

  @Test // job: read with a UNA of other delimiters and a release character
  public void readsUnaInterchange() throws Exception {
    // This UNA gives component '^', data '|', decimal '.', release '!', repetition space and
    // terminator '~'. Delimiters lists them as data, component, repetition, terminator, release,
    // which gives "|^ ~!".
    Map<String,Object> r = read("UNA^|.! ~UNB|UNOC^3|SEND^14|RECV^ZZ|240115^1030|R1~"
      + "UNH|M1|ORDERS^D^96A^UN~BGM|220|PO1~DTM|137^20240115^102~FTX|AAI|a!|b!^c!!d!~e~UNS|S~MOA|79^600.50~"
      + "UNT|7|M1~UNZ|1|R1~");
    assertEquals("|^ ~!", r.get("Delimiters"));
    assertEquals("R1", at(r, "Interchange", "UNB05"));
    Object order = at(r, "Messages", "D96A", "ORDERS", 0);
    assertEquals("PO1", at(order, "BGM", "BGM02"));
    // Each release character frees the character after it, so a!|b!^c!!d!~e unescapes to
    // a|b^c!d~e.
    assertEquals("a|b^c!d~e", at(order, "FTX", 0, "FTX02", "FTX0201"));
    assertEquals(new BigDecimal("600.50"), at(order, "MOA", "MOA01", "MOA0102"));
    assertEquals("M1", at(order, "MessageHeader", "UNH01"));
    // The UNB sender can be reached from each message through its Interchange entry.
    assertEquals("SEND", at(order, "Interchange", "UNB0201"));
    assertEquals(Collections.emptyList(), r.get("Errors"));
    assertEquals(Collections.emptyList(), r.get("FunctionalAcksGenerated"));
  }

  @Test // job: read syntax 4 with standard delimiters, repeats, UNG/UNE
  public void readsGroupWithStandardDelimiters() throws Exception {
    Map<String,Object> r = read(edi(UNB4 + "R2", UNG + "G1+UN+D:96A", msg("M1", "BGM+220+PO1",
      "DTM+137:20240115:102", "NAD+BY", "COM+1:TE*2:FX", "UNS+S"), order("M2"), "UNE+2+G1", "UNZ+1+R2"));
    assertEquals("+:*'?", r.get("Delimiters"));
    assertEquals(2, ((List<?>) at(r, "Messages", "D96A", "ORDERS")).size());
    Object order = at(r, "Messages", "D96A", "ORDERS", 0);
    assertEquals("G1", at(order, "Group", "UNG05"));
    // The '*' repetition turns COM01 into a list, and index 1 is the second repeat, 2:FX.
    assertEquals("FX", at(order, "SG2", 0, "COM", "COM01", 1, "COM0102"));
    assertEquals(Collections.emptyList(), r.get("Errors"));
  }

  @Test // job: USE_SPECIFIED_FOR_ALL reads with the configured delimiters
  public void readsWithConfiguredDelimiters() throws Exception {
    module.setDelimiterUsage(EdifactDelimiterUsage.USE_SPECIFIED_FOR_ALL);
    module.setDataSeparator('|');
    module.setComponentSeparator('^');
    module.setRepetitionSeparator('*');
    module.setSegmentTerminator('~');
    module.setReleaseCharacter('!');
    Map<String,Object> r = read("UNB|UNOC^3|SEND^14|RECV^ZZ|240115^1030|R3~"
      + "UNH|M1|ORDERS^D^96A^UN~BGM|220|P!|1~DTM|137~UNS|S~UNT|5|M1~UNZ|1|R3~");
    assertEquals("|^*~!", r.get("Delimiters"));
    // P!|1 keeps the data separator as text because the configured release character '!' comes
    // before it.
    assertEquals("P|1", at(r, "Messages", "D96A", "ORDERS", 0, "BGM", "BGM02"));
  }

  @Test // job: what read returns, written again, is the same interchange; escapes both ways
  public void writeRoundTrip() throws Exception {
    // write takes references from the module's counters. The references here (interchange and
    // group 1, messages 1 and 2) are the values a fresh module's counters produce, so the written
    // text can equal the input.
    String text = edi("UNA:+.?*'", UNB3 + "1++++1++1", "UNG+ORDERS+GS+GR+240115:1030+1+UN+D:96A",
      msg("1", "BGM+220+PO1", "DTM+137:20240115:102", "FTX+AAI+a?+b?:c??d?'e?*f", "NAD+BY", "COM+1:TE*2:FX",
      "UNS+S", "MOA+79:600.50"), order("2"), "UNE+2+1", "UNZ+1+1");
    Map<String,Object> r = read(text);
    assertEquals("a+b:c?d'e*f", at(r, "Messages", "D96A", "ORDERS", 0, "FTX", 0, "FTX02", "FTX0201"));
    // write masks both the UNB date and the UNG date, so both are replaced in the expected text.
    assertEquals(text.replace("240115:1030", "DATE"), write(r));
  }

  @Test // job: write fills the UNB from the module and takes references from its counters
  public void writeUsesModuleDefaultsAndCounters() throws Exception {
    Map<String,Object> order = new HashMap<String,Object>();
    order.put("BGM", Collections.singletonMap("BGM02", "PO9"));
    order.put("DTM", Arrays.asList(Collections.singletonMap("DTM01",
      Collections.singletonMap("DTM0101", "137"))));
    order.put("UNS", Collections.singletonMap("UNS01", "S"));
    Map<String,Object> map = new HashMap<String,Object>();
    map.put("Messages", Collections.singletonMap("D96A",
      Collections.singletonMap("ORDERS", Arrays.asList(order))));
    // The UNB parties come from the module config, swapped relative to the UNB that read expects.
    // The missing BGM01 leaves an empty field in BGM++PO9, and UNT+5 counts UNH, BGM, DTM, UNS and
    // UNT.
    assertEquals(edi("UNB+UNOC:3+RECV:ZZ+SEND:14+DATE+1++++1++1", "UNH+1+ORDERS:D:96A:UN", "BGM++PO9", "DTM+137",
      "UNS+S", "UNT+5+1", "UNZ+1+1"), write(map));
    // The first write advanced the interchange counter, so this interchange is 2.
    assertTrue(write(map).endsWith(edi("UNZ+1+2")));
    // With unique message numbers on, message references keep counting across interchanges. The
    // interchange counter is not reset by onStart and continues at 3.
    module.setSendUniqueMessageNumbers(true);
    module.onStart();
    map.put("Messages", Collections.singletonMap("D96A",
      Collections.singletonMap("ORDERS", Arrays.asList(order, order))));
    String text = write(map) + write(map);
    // The first write is interchange 3 holding messages 1 and 2, and the second is interchange 4
    // holding messages 3 and 4; each UNZ counts two messages.
    assertTrue(text, text.contains("DATE+3++++1++1'\nUNH+1+") && text.contains("UNT+5+2'\nUNZ+2+3'")
      && text.contains("DATE+4++++1++1'\nUNH+3+") && text.contains("UNT+5+4'\nUNZ+2+4'"));
  }

  @Test // job: UNA for other delimiters than the standard ones, or when always asked for
  public void writeSendsUna() throws Exception {
    Map<String,Object> map = read(edi(UNB3 + "R1", order("M1"), "UNZ+1+R1"));
    assertFalse(write(map).startsWith("UNA"));
    map.put("Delimiters", "|^*~!");
    // UNA lists component, data, decimal, release, repetition, terminator, so Delimiters "|^*~!"
    // becomes UNA^|.!*~.
    assertTrue(write(map).startsWith("UNA^|.!*~\nUNB|UNOC^3|SEND^14|RECV^ZZ|DATE|"));
    map = read(edi("UNA:+.  '", UNB3 + "R2", msg("M2", "BGM+220+P?2", "DTM+137", "UNS+S"), "UNZ+1+R2"));
    String text = write(map);
    // The read UNA has a space as release character, so the ? in P?2 is plain data and is written
    // unchanged.
    assertTrue(text, text.startsWith("UNA:+.  '\nUNB+") && text.contains("\nBGM+220+P?2'\n"));
    map.remove("Delimiters");
    module.setAlwaysSendUNA(true);
    module.onStart();
    // With Delimiters removed and alwaysSendUNA on, the UNA shows syntax 3's standard delimiters,
    // with a space for repetition.
    assertTrue(write(map).startsWith("UNA:+.? '\nUNB+"));
  }

  @Test // rule: write refuses delimiters that are not 5, are letters or digits (but a repetition 'U'), or repeat
  public void writeChecksDelimiters() throws Exception {
    // The three strings have four characters, a letter A, and a second '+'. The ternary in the
    // catch picks the expected message for each one.
    for (String delims : new String[] { "+:*'", "+:A'?", "+:*'+" }) {
      Map<String,Object> map = read(edi(UNB3 + "R1", order("M1"), "UNZ+1+R1"));
      map.put("Delimiters", delims);
      try {
        write(map);
        fail(delims);
      } catch (IllegalArgumentException e) {
        assertTrue(e.getMessage(), e.getMessage().contains(delims.length() == 4 ? "5 characters"
          : delims.contains("A") ? "Invalid delimiter character: 'A'" : "Duplicate delimiter character: '+'"));
      }
    }
    module.setDelimiterUsage(EdifactDelimiterUsage.USE_SPECIFIED_FOR_WRITES);
    module.setDataSeparator('+');
    module.setComponentSeparator(':');
    // 'U' is accepted as repetition separator although it is a letter, as the rule in the test
    // comment allows.
    module.setRepetitionSeparator('U');
    module.setSegmentTerminator('\'');
    module.setReleaseCharacter('?');
    module.onStart();
    Map<String,Object> map = read(edi(UNB3 + "R1", order("M1"), "UNZ+1+R1"));
    map.remove("Delimiters");
    // No repetition separator: syntax 3's standard delimiters, so no UNA.
    assertTrue(write(map).startsWith("UNB+UNOC:3+"));
  }

  @Test // job: the String-to-enum transformers take a constant's name and refuse other sources
  public void transformersConvertNames() throws Exception {
    AbstractTransformer[] transformers = { new EdifactConstantsSyntaxVersionEnumTransformer(),
      new EdifactEdiModuleEdifactCharacterEncodingEnumTransformer(),
      new EdifactEdiModuleEdifactDelimiterUsageEnumTransformer() };
    Object[] expected = { SyntaxVersion.VERSION4, EdifactCharacterEncoding.UTF8,
      EdifactDelimiterUsage.USE_SPECIFIED_FOR_ALL };
    for (int i = 0; i < 3; i++) {
      // Each transformer turns a constant's name into that same constant.
      assertSame(expected[i], transformers[i].transform(((Enum<?>) expected[i]).name()));
      try {
        // A non-String source fails, and the error message names its class.
        transformers[i].transform(Integer.valueOf(4));
        fail();
      } catch (TransformerException e) {
        assertTrue(e.getMessage().contains("java.lang.Integer"));
      }
    }
  }

  @Test // rule: UNB parties that do not match the config reject the interchange (23 sender, 7 recipient)
  public void unbPartiesRejectInterchange() throws Exception {
    String[][] cases = { { "UNB+UNOC:3+OTHER:14+RECV:ZZ+240115:1030+", "23" },
      { "UNB+UNOC:3+SEND:14+RECV:XX+240115:1030+", "7" } };
    for (String[] c : cases) {
      Map<String,Object> r = read(edi(c[0] + "R1", order("M1"), "UNZ+1+R1"));
      // A rejected UNB leaves no messages, sets UCI04 to 4 and repeats the error code in UCI05.
      assertEquals(Collections.emptyMap(), r.get("Messages"));
      assertEquals(Arrays.asList(c[1]), codes(r));
      assertEquals("4", contrl(r, "UCI", "UCI04"));
      assertEquals(c[1], contrl(r, "UCI", "UCI05"));
    }
  }

  @Test // rule: duplicate interchange, group and message references
  public void duplicateReferencesAreRejected() throws Exception {
    module.setRequireUniqueInterchangeReferences(true);
    // M1 repeats within G1, and G1 repeats within R1. Only the first M1 survives, each duplicate
    // gives code 26, and the interchange itself still gets 7.
    String text = edi(UNB4 + "R1", UNG + "G1", order("M1"), order("M1"), "UNE+2+G1", UNG + "G1",
      order("M3"), "UNE+1+G1", "UNZ+2+R1");
    Map<String,Object> r = read(text);
    assertEquals("M1", at(r, "Messages", "D96A", "ORDERS", 0, "MessageHeader", "UNH01"));
    assertEquals(1, ((List<?>) at(r, "Messages", "D96A", "ORDERS")).size());
    assertEquals(Arrays.asList("26", "26"), codes(r));
    assertEquals("7", contrl(r, "UCI", "UCI04"));
    assertEquals("26", contrl(r, "SG3", 0, "SG4", 1, "UCM", "UCM04"));
    assertEquals("26", contrl(r, "SG3", 1, "UCF", "UCF05"));
    // The module remembers R1 from the previous read, so with unique interchange references
    // required the whole interchange is now rejected.
    r = read(text);
    assertEquals(Collections.emptyMap(), r.get("Messages"));
    assertEquals(Arrays.asList("26"), codes(r));
    assertEquals("26", contrl(r, "UCI", "UCI05"));
  }

  @Test // rule: configured group ids accept a matching UNG and reject another
  public void groupIdsCheckUng() throws Exception {
    module.setGroupIdPartner("GS");
    module.setGroupIdSelf("GR");
    // The second UNG names sender XX instead of the configured GS and is rejected with 17, so only
    // G1's message remains.
    Map<String,Object> r = read(edi(UNB4 + "R1", UNG + "G1", order("M1"), "UNE+1+G1",
      "UNG+ORDERS+XX+GR+20240115:1030+G2", order("M2"), "UNE+1+G2", "UNZ+2+R1"));
    assertEquals(1, ((List<?>) at(r, "Messages", "D96A", "ORDERS")).size());
    assertEquals("G1", at(r, "Messages", "D96A", "ORDERS", 0, "Group", "UNG05"));
    assertEquals("7", contrl(r, "SG3", 0, "UCF", "UCF04"));
    assertEquals("4", contrl(r, "SG3", 1, "UCF", "UCF04"));
    assertEquals("17", contrl(r, "SG3", 1, "UCF", "UCF05"));
  }

  @Test // rule: envelope segments after a message are read as the UNB is, without the message's flags
  public void envelopeReadAlikeAfterMessages() throws Exception {
    module.setInvalidCharacterInValueFail(true);
    String ung = "UNG+ORDERS+gs+GR+240115:1030+";
    // The syntax level is UNOA, both UNGs carry a lowercase gs, and the invalid-character fail
    // flag is on. Both groups are still kept, including the second one that follows a message.
    Map<String,Object> r = read(edi(UNB3.replace("UNOC", "UNOA") + "R1", ung + "G1+UN+D:96A", order("M1"), "UNE+1+G1",
      ung + "G2+UN+D:96A", order("M2"), "UNE+1+G2", "UNZ+2+R1"));
    assertEquals(2, ((List<?>) at(r, "Messages", "D96A", "ORDERS")).size());
  }

  @Test // rule: a message without a schema is rejected with code 17
  public void unknownMessageIsRejected() throws Exception {
    // Only ORDERS has a schema here, so the INVOIC message M1 is rejected with UCM03 4 and code
    // 17, while M2 gets 7.
    Map<String,Object> r = read(edi(UNB3 + "R1", msg("M1", "BGM+380+1").replace("ORDERS", "INVOIC"), order("M2"),
      "UNZ+2+R1"));
    assertEquals("M2", at(r, "Messages", "D96A", "ORDERS", 0, "MessageHeader", "UNH01"));
    assertEquals(Arrays.asList("17"), codes(r));
    assertEquals("4", contrl(r, "SG1", 0, "UCM", "UCM03"));
    assertEquals("17", contrl(r, "SG1", 0, "UCM", "UCM04"));
    assertEquals("7", contrl(r, "SG1", 1, "UCM", "UCM03"));
  }

  @Test // job: a CONTRL (v3 or v4 by the UNB) when the UNB asks for one, sender and recipient swapped
  public void contrlWhenAsked() throws Exception {
    // The 1 placed four fields after the reference asks for an acknowledgment.
    Map<String,Object> r = read(edi(UNB3 + "R1++++1", order("M1"), "UNZ+1+R1"));
    assertEquals("{UNB0201=RECV, UNB0202=ZZ, UNB0301=SEND, UNB0302=14}",
      new TreeMap<Object,Object>((Map<?,?>) contrl(r, "Interchange")).toString());
    // Syntax 3 gives a CONTRL of version D, release 3; the syntax 4 read below gives 4 and 1.
    assertEquals("D3", "" + contrl(r, "MessageHeader", "UNH0202") + contrl(r, "MessageHeader", "UNH0203"));
    assertEquals("R1", contrl(r, "UCI", "UCI01"));
    assertEquals("7", contrl(r, "UCI", "UCI04"));
    assertEquals("M1", contrl(r, "SG1", 0, "UCM", "UCM01"));
    assertEquals("7", contrl(r, "SG1", 0, "UCM", "UCM03"));
    // With a UNG present, the entries nest under the group: UCF goes in SG3 and UCM goes inside
    // that entry's SG4.
    r = read(edi(UNB4 + "R2++++1", UNG + "G1", order("M1"), "UNE+1+G1", "UNZ+1+R2"));
    assertEquals("41", "" + contrl(r, "MessageHeader", "UNH0202") + contrl(r, "MessageHeader", "UNH0203"));
    assertEquals("G1", contrl(r, "SG3", 0, "UCF", "UCF01"));
    assertEquals("7", contrl(r, "SG3", 0, "UCF", "UCF04"));
    assertEquals("M1", contrl(r, "SG3", 0, "SG4", 0, "UCM", "UCM01"));
  }

  @Test // rule: under a level rejected (action 4) the CONTRL reports no lower entries
  public void rejectedLevelLeavesOutLowerEntries() throws Exception {
    // The UNE claims 2 messages but the group holds 1, so the group is rejected and its message
    // gets no SG4 entry.
    Map<String,Object> r = read(edi(UNB4 + "R1++++1", UNG + "G1", order("M1"), "UNE+2+G1", "UNZ+1+R1"));
    assertEquals("4", contrl(r, "SG3", 0, "UCF", "UCF04"));
    assertNull(contrl(r, "SG3", 0, "SG4"));
    // In the same way, UNZ+2 with only one message rejects the interchange and leaves no SG1.
    r = read(edi(UNB3 + "R2++++1", order("M1"), "UNZ+2+R2"));
    assertEquals("4", contrl(r, "UCI", "UCI04"));
    assertNull(contrl(r, "SG1"));
  }

  @Test // rule: data error kinds give their codes in UCS/UCD; the fail flag decides the action
  public void dataErrorsInContrl() throws Exception {
    // With the fail flags off, this message collects eight errors but is still kept and
    // acknowledged with 7.
    Map<String,Object> r = read(edi(UNB4 + "R1++++1", msg("M1", "BGM+220+P", "DTM+137:1:102:X", "DTM+1", "DTM+1",
      "XYZ+1", "NAD+BYXX", "COM+1:TE*2:FX*3:TE*4:TE", "UNS+S+X", "MOA+79:abc"), "UNZ+1+R1"));
    assertEquals(Arrays.asList("40", "16", "35", "15", "39", "35", "16", "12"), codes(r));
    assertEquals(1, ((List<?>) at(r, "Messages", "D96A", "ORDERS")).size());
    Object msg = contrl(r, "SG1", 0);
    assertEquals("7", at(msg, "UCM", "UCM03"));
    // UCS01 counts segments from UNH as 1, so BGM is at 2.
    assertEquals(2, at(msg, "SG2", 0, "UCS", "UCS01"));
    assertEquals("40", at(msg, "SG2", 0, "UCD", 0, "UCD01"));
    assertEquals(2, at(msg, "SG2", 0, "UCD", 0, "UCD02", "UCD0201"));
    assertEquals(4, at(msg, "SG2", 1, "UCD", 0, "UCD02", "UCD0202"));
    assertEquals("35", at(msg, "SG2", 2, "UCS", "UCS02"));
    assertEquals("15", at(msg, "SG2", 3, "UCS", "UCS02"));
    assertEquals(4, at(msg, "SG2", 5, "UCD", 0, "UCD02", "UCD0203"));
    // Under UNOB the ö gives only code 21, and without the fail flag the message is kept.
    r = read(edi("UNB+UNOB:3+SEND:14+RECV:ZZ+240115:1030+R3", msg("M1", "BGM+220+p\u00f6", "DTM+137", "UNS+S"),
      "UNZ+1+R3"));
    assertEquals(Arrays.asList("21"), codes(r));
    assertEquals(1, ((List<?>) at(r, "Messages", "D96A", "ORDERS")).size());
    // Both fail flags are now on. M1 gets codes 40 and 21 and is rejected. M2 lacks a UNS and is
    // rejected with 13, so no message survives.
    module.setValueLengthErrorFail(true);
    module.setInvalidCharacterInValueFail(true);
    r = read(edi("UNB+UNOA:3+SEND:14+RECV:ZZ+240115:1030+R2", msg("M1", "BGM+220+p", "DTM+137", "UNS+S"),
      msg("M2", "BGM+220+PO", "DTM+137"), "UNZ+2+R2"));
    assertEquals(Arrays.asList("40", "21", "13"), codes(r));
    assertEquals(Collections.emptyMap(), r.get("Messages"));
    assertEquals("4", contrl(r, "SG1", 0, "UCM", "UCM03"));
    assertEquals("21", contrl(r, "SG1", 0, "SG2", 0, "UCD", 1, "UCD01"));
    assertEquals("13", contrl(r, "SG1", 1, "SG2", 0, "UCS", "UCS02"));
  }

  @Test // job: the CONTRL of a read, put under the messages map, is written
  public void writesContrl() throws Exception {
    // The OTHER sender produces a rejecting CONTRL. It is written back by placing it under
    // Messages at D3, CONTRL, together with its swapped Interchange.
    Map<String,Object> r = read(edi("UNB+UNOC:3+OTHER:14+RECV:ZZ+240115:1030+R1", order("M1"), "UNZ+1+R1"));
    Map<String,Object> map = new HashMap<String,Object>();
    map.put("Interchange", contrl(r, "Interchange"));
    map.put("Messages", Collections.singletonMap("D3", Collections.singletonMap("CONTRL",
      r.get("FunctionalAcksGenerated"))));
    // The written UNB uses the CONTRL's swapped parties and fresh counter references of 1.
    assertEquals(edi("UNB+UNOC:3+RECV:ZZ+OTHER:14+DATE+1++++1++1", "UNH+1+CONTRL:D:3:UN",
      "UCI+R1+OTHER:14+RECV:ZZ+4+23+UNB", "UNT+3+1", "UNZ+1+1"), write(map));
  }
}
