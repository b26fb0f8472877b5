/*
 * Drives the X12 module end to end: helpers build interchanges as text from nested group, set and
 * segment strings, read feeds them through the module, and render, join and acks turn the returned
 * maps back into segment-like text so whole results are compared as strings. Each module is
 * configured by module() with parties and separators that match the ISA template, and every test
 * tweaks only a few settings. Modules built on one LocalMuleContext share its store, so
 * control-number counters and caches carry over between them; a module built without a context
 * starts from nothing.
 */
package org.mule.modules.edi;

import static org.junit.Assert.*;

import com.lanteren.df.edi.lexical.LexicalException;
import com.lanteren.df.edi.lexical.X12Constants.CharacterRestriction;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import org.junit.Test;
import org.mule.host.LocalMuleContext;
import org.mule.host.LocalMuleEvent;
import org.mule.modules.edi.x12.X12EdiModule;

@SuppressWarnings("unchecked")
public class X12EdiModuleTest {
  /**
   * Agency code and version, which fill the last two GS elements; the generated acks show them as
   * GS07 "X" and GS08 "005010".
   */
  static final String V = "X*005010";
  /**
   * The %09d fills the control number zero-padded to nine digits (5 gives "000000005") and the %s
   * fills the ack-request element, where "1" asks for a TA1. The parties SENDER and RECEIVER with
   * qualifier ZZ match what module() configures, and this ISA declares '^' as the repetition
   * separator and ':' as the component separator.
   */
  static final String ISA = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       "
    + "*230101*1200*^*00501*%09d*%s*P*:~\n";

  /**
   * IEA01 is the number of groups given and IEA02 repeats the padded control number, so inter(5,
   * "0", g) ends with "IEA*1*000000005~\n".
   */
  static String inter(int n, String ack, String... groups) {
    return String.format(ISA, n, ack) + String.join("", groups) + "IEA*" + groups.length + "*"
      + String.format("%09d", n) + "~\n";
  }

  /**
   * GS06 and GE02 both carry n, and GE01 is the count of sets given.
   */
  static String group(String fn, int n, String agencyVersion, String... sets) {
    return "GS*" + fn + "*SENDERAPP*RECEIVERAPP*20230101*1200*" + n + "*" + agencyVersion + "~\n"
      + String.join("", sets) + "GE*" + sets.length + "*" + n + "~\n";
  }

  /**
   * SE01 counts the given segments plus ST and SE, so set("850", "0001", a, b) ends with
   * "SE*4*0001~\n".
   */
  static String set(String id, String n, String... segs) {
    return "ST*" + id + "*" + n + "~\n" + String.join("~\n", segs) + "~\nSE*" + (segs.length + 2)
      + "*" + n + "~\n";
  }

  /**
   * A minimal 850: BEG first, then any extra segments, then PO1*1*1. With no extras po(n) holds
   * two body segments and an SE01 of 4.
   */
  static String po(String n, String... segs) {
    List<String> all = new ArrayList<String>(Arrays.asList("BEG*00*PO1*20230101"));
    all.addAll(Arrays.asList(segs));
    all.add("PO1*1*1");
    return set("850", n, all.toArray(new String[0]));
  }

  /**
   * The setup consumer runs after the common settings and before onStart, so it can override any
   * of them and onStart sees the final values.
   */
  static X12EdiModule module(LocalMuleContext ctx, Consumer<X12EdiModule> setup) throws Exception {
    X12EdiModule m = new X12EdiModule();
    m.setRegistry(ctx.getRegistry());
    m.setCharacterEncoding(X12EdiModule.X12CharacterEncoding.ASCII);
    m.setStringCharacterSet(CharacterRestriction.EXTENDED);
    m.setDataSeparator('*');
    m.setComponentSeparator(':');
    m.setRepetitionSeparator('^');
    m.setSegmentTerminator('~');
    m.setLineEnding(BaseEdiModule.SegmentWhitespace.LF);
    m.setDefaultUsageIndicator('T');
    m.setInterchangeIdQualifierSelf("ZZ");
    m.setInterchangeIdSelf("RECEIVER");
    m.setInterchangeIdQualifierPartner("ZZ");
    m.setInterchangeIdPartner("SENDER");
    m.setGroupIdSelf("RECEIVERAPP");
    m.setGroupIdPartner("SENDERAPP");
    m.setInitialInterchangeNumber(1);
    m.setInitialGroupNumber(1);
    m.setInitialSetNumber(1);
    m.setReportSegmentErrors(true);
    setup.accept(m);
    m.onStart();
    return m;
  }

  /**
   * A new context per call, so counters and caches are shared only by modules built on a context
   * passed in explicitly.
   */
  static X12EdiModule module(Consumer<X12EdiModule> setup) throws Exception {
    return module(new LocalMuleContext(), setup);
  }

  /**
   * The same bytes serve as both the input stream and the event payload.
   */
  static Map<String,Object> read(X12EdiModule m, String edi) throws Exception {
    byte[] data = edi.getBytes("ASCII");
    return m.read(new ByteArrayInputStream(data), new LocalMuleEvent(data));
  }

  /**
   * Only the map is passed to write; the returned object writes into an in-memory stream that is
   * decoded as ASCII.
   */
  static String write(X12EdiModule m, Map<String,Object> map) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    m.write(map, null, null, null, null, null, null, null).write(null, out);
    return out.toString("ASCII");
  }

  /**
   * Replaces each date and time pair, a 6- or 8-digit date followed by a 4-digit time, with
   * "*D*T*", so "*123456*0930*" becomes "*D*T*" and write output stamped with the current time can
   * be compared with fixed text.
   */
  static String undated(String edi) {
    return edi.replaceAll("\\*(\\d{6}|\\d{8})\\*\\d{4}\\*", "*D*T*");
  }

  /**
   * A list renders each item under the same tag. A map whose first key looks like an element name
   * (letter, two letters or digits, two digits, such as BEG01) is a segment and prints as the tag
   * plus its joined values. Any other map renders each entry whose key looks like a segment tag,
   * such as BEG or AK2, so keys like Interchange or SetHeader fail the pattern and are skipped.
   */
  static String render(String tag, Object o) {
    if (o instanceof List) {
      List<String> all = new ArrayList<String>();
      for (Object e : (List<Object>)o) {
        all.add(render(tag, e));
      }
      return String.join(" ", all);
    }
    Map<String,Object> map = (Map<String,Object>)o;
    if (!map.isEmpty() && map.keySet().iterator().next().matches("[A-Z][A-Z0-9]{1,2}[0-9]{2}")) {
      return tag + join(map, "*", 0);
    }
    List<String> all = new ArrayList<String>();
    for (Map.Entry<String,Object> e : map.entrySet()) {
      if (e.getKey().matches("[A-Z][A-Z0-9]{1,2}")) {
        all.add(render(e.getKey(), e.getValue()));
      }
    }
    return String.join(" ", all);
  }

  static String join(Map<String,Object> values, String sep, int at) {
    StringBuilder b = new StringBuilder();
    for (Map.Entry<String,Object> e : values.entrySet()) {
      // Pads with separators up to the position in the key's last two digits, so skipped elements
      // become empty fields: from at = 0, a key ending 01 adds one separator, and a following key
      // ending 03 adds two.
      for (int pos = Integer.parseInt(e.getKey().substring(e.getKey().length() - 2)); at < pos; at++) {
        b.append(sep);
      }
      List<String> reps = new ArrayList<String>();
      for (Object v : e.getValue() instanceof List ? (List<Object>)e.getValue() : Arrays.asList(e.getValue())) {
        // Composites start at 1, so their first component gets no leading ':'. Repeats of one
        // element are joined with '^'.
        reps.add(v instanceof Map ? join((Map<String,Object>)v, ":", 1) : String.valueOf(v));
      }
      b.append(String.join("^", reps));
    }
    return b.toString();
  }

  static List<Map<String,Object>> list(Map<String,Object> r, String key) {
    return (List<Map<String,Object>>)r.get(key);
  }

  /**
   * Walks Transactions, then version, then set id; it returns null when the version is absent, as
   * after a rejected interchange.
   */
  static List<Map<String,Object>> sets(Map<String,Object> r, String version, String id) {
    Map<String,Object> ids = (Map<String,Object>)((Map<String,Object>)r.get("Transactions")).get(version);
    return ids == null ? null : (List<Map<String,Object>>)ids.get(id);
  }

  /**
   * One entry per functional ack: the AK5 or IK5 of each AK2 loop, then the AK9, with acks
   * separated by " | ". "A R*23 P*2*2*1" reads as first set accepted, second rejected with 23, and
   * group partly accepted with 2, 2 and 1.
   */
  static String acks(Map<String,Object> r) {
    List<String> all = new ArrayList<String>();
    for (Map<String,Object> ack : list(r, "FunctionalAcksGenerated")) {
      List<String> codes = new ArrayList<String>();
      for (Map<String,Object> loop : ack.containsKey("AK2") ? (List<Map<String,Object>>)ack.get("AK2")
          : Collections.<Map<String,Object>>emptyList()) {
        codes.add(join((Map<String,Object>)loop.getOrDefault("AK5", loop.get("IK5")), "*", 1));
      }
      codes.add(join((Map<String,Object>)ack.get("AK9"), "*", 1));
      all.add(String.join(" ", codes));
    }
    return String.join(" | ", all);
  }

  /**
   * Group number 7 with sets 0042 and 0043; the REF and N1 repeats and the composite in REF03
   * exercise lists and nested maps.
   */
  static final String GOOD = group("PO", 7, V,
    set("850", "0042", "BEG*00*PO1*20230101", "REF*DP*038^039", "REF*ZZ**ZZ:AB", "N1*ST*ACME", "N1*BT", "PO1*1*10",
      "PO1*2*2.5", "CTT*2"),
    po("0043"));

  // Job: read parses delimiters, the transactions map and sets shaped by the schema, found on the class path.
  @Test
  public void readShapesSetsBySchema() throws Exception {
    // Control number 5 and no TA1 requested; the read still yields an empty Errors list.
    Map<String,Object> r = read(module(m -> { }), inter(5, "0", GOOD));
    assertEquals("*:^~", r.get("Delimiters"));
    assertEquals(Collections.emptyList(), r.get("Errors"));
    List<Map<String,Object>> sets = sets(r, "v005010", "850");
    assertEquals(2, sets.size());
    Map<String,Object> s = sets.get(0);
    // The whole set is compared as text, which checks element order, the empty REF02, the ':'
    // composite and the '^' repeats together.
    assertEquals("BEG*00*PO1*20230101 REF*DP*038^039 REF*ZZ**ZZ:AB N1*ST*ACME N1*BT PO1*1*10 PO1*2*2.5 CTT*2",
      render(null, s));
    assertEquals("SENDER", ((Map<String,Object>)s.get("Interchange")).get("ISA06"));
    assertEquals(7, ((Map<String,Object>)s.get("Group")).get("GS06"));
    assertEquals("0042", ((Map<String,Object>)s.get("SetHeader")).get("ST02"));
    assertTrue(s.get("REF") instanceof List && s.get("N1") instanceof List && s.get("CTT") instanceof Map);
    List<Map<String,Object>> po1 = (List<Map<String,Object>>)s.get("PO1");
    // PO102 comes back as BigDecimal even for "10", while CTT01 comes back as Integer.
    assertEquals(new BigDecimal("10"), ((Map<String,Object>)po1.get(0).get("PO1")).get("PO102"));
    assertEquals(new BigDecimal("2.5"), ((Map<String,Object>)po1.get(1).get("PO1")).get("PO102"));
    assertEquals(2, ((Map<String,Object>)s.get("CTT")).get("CTT01"));
  }

  // Job: what read returns, written again, is the same interchange but for control numbers and dates.
  @Test
  public void writeWhatReadReturns() throws Exception {
    X12EdiModule m = module(x -> { });
    String out = write(m, read(m, inter(5, "0", GOOD)));
    // Written numbers restart from the configured 1: ISA 5 becomes 1, GS06 and GE02 go from 7 to
    // 1, and sets 0042 and 0043 become 0001 and 0002.
    String expected = inter(1, "0", GOOD.replace("*7*", "*1*").replace("GE*2*7", "GE*2*1")
      .replace("0042", "0001").replace("0043", "0002"));
    assertEquals(undated(expected), undated(out));
  }

  static Map<String,Object> map(Object... kv) {
    Map<String,Object> map = new LinkedHashMap<String,Object>();
    for (int i = 0; i < kv.length; i += 2) {
      map.put((String)kv[i], kv[i + 1]);
    }
    return map;
  }

  /**
   * PO102 is given as an Integer 1, and write turns it into the text "1".
   */
  static Map<String,Object> order() {
    return map("Transactions", map("v005010", map("850", Arrays.asList(map(
      "BEG", map("BEG01", "00", "BEG02", "PO1", "BEG03", "20230101"),
      "PO1", Arrays.asList(map("PO1", map("PO101", "1", "PO102", 1))))))));
  }

  /**
   * Picks ISA13 (field 13 of the split ISA), GS06 and ST02 from the first three segments.
   */
  static String numbers(String edi) {
    String[] segs = edi.split("~\n");
    return segs[0].split("\\*")[13] + " " + segs[1].split("\\*")[6] + " " + segs[2].split("\\*")[2];
  }

  // Job: module defaults fill the headers; the interchange number counts up through the object store.
  @Test
  public void writeFillsDefaultsAndCounts() throws Exception {
    LocalMuleContext ctx = new LocalMuleContext();
    X12EdiModule m = module(ctx, x -> { x.setSendUniqueGroupNumbers(true); x.setSendUniqueTransactionNumbers(true); });
    // The written headers put the module's own ids as sender and the partner as receiver, the
    // reverse of the ISA template used for reads.
    assertEquals("ISA*00*          *00*          *ZZ*RECEIVER       *ZZ*SENDER         *D*T*^*00501"
      + "*000000001*0*T*:~\nGS*PO*RECEIVERAPP*SENDERAPP*D*T*1*X*005010~\nST*850*0001~\n"
      + "BEG*00*PO1*20230101~\nPO1*1*1~\nSE*4*0001~\nGE*1*1~\nIEA*1*000000001~\n", undated(write(m, order())));
    // With both send-unique flags on, the group and set numbers also count on across writes: 2 and
    // 0002.
    assertEquals("000000002 2 0002", numbers(write(m, order())));
    // A second module on the same context goes on from interchange 3, but without the flags its
    // group and set restart at 1 and 0001.
    assertEquals("000000003 1 0001", numbers(write(module(ctx, x -> { }), order())));
  }

  // Rule: write takes 4 delimiters, no letter or digit but 'U' as repetition separator, no duplicate.
  @Test
  public void writeChecksDelimiters() throws Exception {
    X12EdiModule m = module(x -> { });
    // Each case pairs a Delimiters value with the text its error message must contain: fewer than
    // four characters, a letter, a digit, 'U' outside the repetition position, or a repeated
    // character.
    String[][] cases = { { "*:^", "must be 4 characters" }, { "*A^~", "Invalid delimiter character: 'A'" },
      { "*:1~", "Invalid delimiter character: '1'" }, { "U:^~", "Invalid delimiter character: 'U'" },
      { "*:*~", "Duplicate delimiter character: '*'" } };
    for (String[] c : cases) {
      Map<String,Object> o = order();
      o.put("Delimiters", c[0]);
      IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> write(m, o));
      assertTrue(e.getMessage(), e.getMessage().contains(c[1]));
    }
    Map<String,Object> o = order();
    o.put("Delimiters", "*:U~");
    // 'U' is accepted as the repetition separator and appears as ISA11.
    assertTrue(write(m, o).contains("*U*00501*"));
  }

  // Job: configured schemas of one version load and merge; two versions conflict.
  @Test
  public void configuredSchemasMergeOrConflict() throws Exception {
    File other = File.createTempFile("810", ".esl");
    other.deleteOnExit();
    // A one-structure 810 schema whose version string is filled in later, so the same file can
    // agree or clash with the 850 schema.
    String yaml = "form: X12\nversion: \"%s\"\nelements: [ { id: \"373\", type: DT, min: 8, max: 8 } ]\n"
      + "segments: [ { id: BIG, values: [ { element: \"373\" } ] } ]\n"
      + "structures: [ { id: \"810\", group: IN, data: [ { segment: BIG } ] } ]\n";
    // A class path schema mixed with a file path.
    List<String> paths = Arrays.asList("/x12/005010/850.esl", other.getPath());
    Files.write(other.toPath(), String.format(yaml, "005010").getBytes("ASCII"));
    X12EdiModule m = module(x -> x.setSchemas(paths));
    assertTrue(m.getCombinedSchema().structures().contains("850"));
    assertTrue(m.getCombinedSchema().structures().contains("810"));
    Files.write(other.toPath(), String.format(yaml, "004010").getBytes("ASCII"));
    // The conflict comes out wrapped, so its message is checked on the cause.
    RuntimeException e = assertThrows(RuntimeException.class, () -> module(x -> x.setSchemas(paths)));
    assertEquals("Configured schema version conflict (005010 vs. 004010)", e.getCause().getMessage());
  }

  // Rule: interchange or group parties that differ from the configuration fail the read.
  @Test
  public void partiesMismatchFailsRead() throws Exception {
    String edi = inter(1, "0", group("PO", 1, V, po("0001")));
    // A partner id or a self group id that differs from the data is each enough to stop the read.
    assertThrows(LexicalException.class, () -> read(module(x -> x.setInterchangeIdPartner("OTHER")), edi));
    assertThrows(LexicalException.class, () -> read(module(x -> x.setGroupIdSelf("OTHER")), edi));
  }

  // Rule and job: a repeated interchange is rejected with a TA1 025 only under requireUniqueInterchangeNumbers.
  @Test
  public void duplicateInterchangeRejectedWithTa1() throws Exception {
    String edi = inter(1, "0", group("PO", 1, V, po("0001")));
    X12EdiModule plain = module(x -> { });
    // Without the flag, the same interchange read twice is still accepted.
    read(plain, edi);
    assertEquals(1, sets(read(plain, edi), "v005010", "850").size());
    X12EdiModule m = module(x -> x.setRequireUniqueInterchangeNumbers(true));
    read(m, edi);
    Map<String,Object> r = read(m, edi);
    // With the flag, the repeat gets a rejecting TA1 with code 025, no sets and no functional
    // acks.
    assertEquals("TA1*1*230101*1200*R*025", render("TA1", r.get("InterchangeAcksGenerated")));
    assertEquals("025", ((com.lanteren.df.edi.schema.X12Error)list(r, "Errors").get(0)).getErrorCode());
    assertNull(sets(r, "v005010", "850"));
    assertEquals("", acks(r));
  }

  // Rule: group and set numbers repeat within the interchange or group only, or nowhere when unique is required.
  @Test
  public void duplicateGroupAndSetNumbers() throws Exception {
    // Group 1 repeats set 0001, group 2 repeats group number 1, and group 3 is numbered 2.
    String edi = inter(1, "0", group("PO", 1, V, po("0001"), po("0001")), group("PO", 1, V, po("0001")),
      group("PO", 2, V, po("0001")));
    // By default only the repeated set and the repeated group are rejected (codes 23 and 19).
    assertEquals("A R*23 P*2*2*1 | R*1*1*0*19 | A A*1*1*1", acks(read(module(x -> { }), edi)));
    X12EdiModule m = module(x -> { x.setRequireUniqueGroupNumbers(true); x.setRequireUniqueTransactionNumbers(true); });
    // With uniqueness required, group 3's set 0001 is also rejected, because 0001 was already seen
    // in an earlier group.
    assertEquals("A R*23 P*2*2*1 | R*1*1*0*19 | R*23 R*1*1*0", acks(read(m, edi)));
    // Group number 2 was seen in the previous interchange, so it is rejected with 19 in this new
    // one.
    assertEquals("R*1*1*0*19", acks(read(m, inter(2, "0", group("PO", 2, V, po("0009"))))));
  }

  // Rule: agency not X, short version, set not in its group and unknown set are rejected with their codes.
  @Test
  public void groupAndSetHeaderChecks() throws Exception {
    String edi = inter(1, "0", group("PO", 1, "Y*005010", po("0001")), group("PO", 2, "X*00501", po("0001")),
      group("IN", 3, V, po("0001")), group("PO", 4, V, set("810", "0001", "BEG*00*PO1*20230101")));
    // Codes in order: agency not X and short version both give 2, an 850 in an IN group gives 18,
    // and an 810 with no schema gives 1.
    assertEquals("R*1*1*0*2 | R*1*1*0*2 | R*18 R*1*1*0 | R*1 R*1*1*0", acks(read(module(x -> { }), edi)));
  }

  // Rule: SE and GE counts and control numbers that do not match reject their set or group.
  @Test
  public void trailerCountsAndNumbers() throws Exception {
    String edi = inter(1, "0", group("PO", 1, V, po("0001").replace("SE*4", "SE*3"), po("0002").replace("SE*4*0002", "SE*4*0009")),
      group("PO", 2, V, po("0001")).replace("GE*1*2", "GE*2*2"), group("PO", 3, V, po("0001")).replace("GE*1*3", "GE*1*9"));
    // Wrong SE count gives 4 and wrong SE number gives 3 for their sets; wrong GE count gives 5
    // and wrong GE number gives 4 for their groups.
    assertEquals("R*4 R*3 R*2*2*0 | A R*2*1*0*5 | A R*1*1*0*4", acks(read(module(x -> { }), edi)));
    edi = inter(1, "0", group("PO", 1, V, po("0001")));
    // A wrong IEA control number gives 001 and a wrong group count gives 021.
    assertEquals("INTERCHANGE error 001 at IEA (segment 8, element 2)",
      ((List<?>)read(module(x -> { }), edi.replace("IEA*1*000000001", "IEA*1*000000002")).get("Errors")).get(0).toString().split(" rejects")[0]);
    assertEquals("INTERCHANGE error 021 at IEA (segment 8, element 1)",
      ((List<?>)read(module(x -> { }), edi.replace("IEA*1", "IEA*2")).get("Errors")).get(0).toString().split(" rejects")[0]);
  }

  /**
   * Seven sets, each with one kind of error in the same order as the flags: BEG01 too long, 'x'
   * outside the BASIC set, too many repeats, unknown ZZZ, REF after PO1, MSG not used by the
   * schema, and REF three times.
   */
  static final String FLAGGED = inter(1, "0", group("PO", 1, V, po("0001").replace("BEG*00", "BEG*000"),
    po("0002", "REF*DP*x"), po("0003", "REF*DP*A^B^C"), po("0004", "ZZZ*1"),
    set("850", "0005", "BEG*00*PO1*20230101", "PO1*1*1", "REF*DP*1"), po("0006", "MSG*HI"),
    po("0007", "REF*DP*1", "REF*DP*2", "REF*DP*3")));

  /**
   * andThen applies BASIC after the caller's setup, so no setup can undo it.
   */
  static X12EdiModule basic(Consumer<X12EdiModule> setup) throws Exception {
    return module(setup.andThen(x -> x.setStringCharacterSet(CharacterRestriction.BASIC)));
  }

  // Rule: each kind of data error leaves its set accepted with errors until its own flag is set, and gives its AK3/AK4 code.
  @Test
  public void errorKindsAgainstFlags() throws Exception {
    List<Consumer<X12EdiModule>> flags = Arrays.asList(x -> x.setValueLengthErrorFail(true),
      x -> x.setInvalidCharacterInValueFail(true), x -> x.setWrongValuesRepeatsFail(true),
      x -> x.setUnknownsSegmentFail(true), x -> x.setSegmentOutOfOrderFail(true),
      x -> x.setUnusedSegmentPresentFail(true), x -> x.setWrongSegmentsRepeatsFail(true));
    Map<String,Object> r = read(basic(x -> { }), FLAGGED);
    // With no flag set, all seven sets are accepted with errors (E*5) and the group reports 7
    // received, 7 accepted.
    assertEquals("E*5 E*5 E*5 E*5 E*5 E*5 E*5 E*7*7*7", acks(r));
    assertEquals(7, sets(r, "v005010", "850").size());
    // The AK3 segment code or AK4 element code that each kind gives.
    List<String> notes = new ArrayList<String>();
    for (Map<String,Object> loop : (List<Map<String,Object>>)list(r, "FunctionalAcksGenerated").get(0).get("AK2")) {
      notes.add(render("AK3", loop.get("AK3")));
    }
    assertEquals(Arrays.asList("AK3*BEG*2**8 AK4*1*353*5*000", "AK3*REF*3**8 AK4*2::1*127*6*x",
      "AK3*REF*3**8 AK4*2::3*127*12*C", "AK3*ZZZ*3**1", "AK3*REF*4**7", "AK3*MSG*3**2", "AK3*REF*5**5"), notes);
    // Setting only flag i rejects only set i, so the group reports 6 accepted.
    for (int i = 0; i < 7; i++) {
      List<String> codes = new ArrayList<String>(Collections.nCopies(7, "E*5"));
      codes.set(i, "R*5");
      r = read(basic(flags.get(i)), FLAGGED);
      assertEquals(String.join(" ", codes) + " P*7*7*6", acks(r));
      assertEquals(6, sets(r, "v005010", "850").size());
    }
  }

  /**
   * One clean set, one with a too-long BEG01 and one missing its PO1.
   */
  static final String MIXED = inter(1, "0", group("PO", 1, V, po("0001"), po("0002").replace("BEG*00", "BEG*000"),
    set("850", "0003", "BEG*00*PO1*20230101")));

  // Job: one 997 per group, headers swapped, with AK5 and AK9 codes and AK3/AK4; a 999 with IK3/IK4/IK5.
  @Test
  public void generatesFunctionalAcks() throws Exception {
    // The ack headers swap the read's parties.
    Map<String,Object> ack = list(read(module(x -> { }), MIXED), "FunctionalAcksGenerated").get(0);
    assertEquals("{ISA05=ZZ, ISA06=RECEIVER, ISA07=ZZ, ISA08=SENDER, ISA12=00501, ISA15=P}", ack.get("Interchange").toString());
    assertEquals("{GS01=FA, GS02=RECEIVERAPP, GS03=SENDERAPP, GS07=X, GS08=005010}", ack.get("Group").toString());
    assertEquals("AK1*PO*1*005010 AK2*850*0001 AK5*A AK2*850*0002 AK3*BEG*2**8 AK4*1*353*5*000 AK5*E*5"
      + " AK2*850*0003 AK3*PO1*3**3 AK5*R*5 AK9*P*3*3*2", render(null, ack));
    ack = list(read(module(x -> x.setGenerate999Acks(true)), MIXED), "FunctionalAcksGenerated").get(0);
    assertEquals("999", ((Map<String,Object>)ack.get("SetHeader")).get("ST01"));
    assertEquals("AK1*PO*1*005010 AK2*850*0001 IK5*A AK2*850*0002 IK3*BEG*2**8 IK4*1*353*5*000 IK5*E*5"
      + " AK2*850*0003 IK3*PO1*3**3 IK5*R*5 AK9*P*3*3*2", render(null, ack));
  }

  // Job: a TA1 accepting the interchange when its ISA asks for one, none otherwise.
  @Test
  public void ta1WhenRequested() throws Exception {
    X12EdiModule m = module(x -> { });
    Map<String,Object> r = read(m, inter(3, "1", group("PO", 1, V, po("0001"))));
    assertEquals("TA1*3*230101*1200*A*000", render("TA1", r.get("InterchangeAcksGenerated")));
    assertEquals(0, list(read(m, inter(4, "0", group("PO", 1, V, po("0001")))), "InterchangeAcksGenerated").size());
  }

  // Jobs: TA1s received are listed; TA1s to send are written right after the ISA.
  @Test
  public void ta1ReceivedAndSent() throws Exception {
    X12EdiModule m = module(x -> { });
    // A received TA1 is placed right after the ISA.
    Map<String,Object> r = read(m, inter(3, "0", group("PO", 1, V, po("0001")))
      .replace("P*:~\n", "P*:~\nTA1*000000009*230102*0800*E*024~\n"));
    List<Map<String,Object>> ta1 = list(r, "InterchangeAcksReceived");
    assertEquals("TA1*9*230102*0800*E*024", render("TA1", ta1));
    String out = write(m, map("InterchangeAcksToSend", ta1, "Transactions", r.get("Transactions")));
    assertTrue(out, out.contains("*:~\nTA1*000000009*230102*0800*E*024~\nGS*PO*"));
  }

  // Job: a generated 997 written under the transactions map reads back as a valid interchange.
  @Test
  public void generated997WritesValidInterchange() throws Exception {
    X12EdiModule m = module(x -> { });
    List<Map<String,Object>> acks = list(read(m, MIXED), "FunctionalAcksGenerated");
    String edi = write(m, map("Transactions", map("v005010", map("997", acks))));
    // Reading the 997 back needs the parties swapped and the FA schema included.
    X12EdiModule back = module(x -> { x.setInterchangeIdSelf("SENDER"); x.setInterchangeIdPartner("RECEIVER");
      x.setGroupIdSelf("SENDERAPP"); x.setGroupIdPartner("RECEIVERAPP"); x.setIncludeFASchema(true); });
    Map<String,Object> r = read(back, edi);
    assertEquals(Collections.emptyList(), r.get("Errors"));
    assertEquals(render(null, acks.get(0)), render(null, sets(r, "v005010", "997").get(0)));
    assertEquals(0, list(r, "FunctionalAcksGenerated").size());
  }

  // Rule: incrementString keeps the prefix and cuts at the limit; counters count up per key, and fail on a lock held elsewhere.
  @Test
  public void countersAndIncrementString() throws Exception {
    LocalMuleContext ctx = new LocalMuleContext();
    X12EdiModule m = module(ctx, x -> { });
    // The number after the prefix is incremented and loses its leading zeros ("ABC009" becomes
    // "ABC10"), a prefix with no digits gains "1", and an overflow is cut to the limit ("AB99"
    // becomes "AB00"). "ABCD" throws because "ABCD1" would exceed the limit of 4.
    assertEquals("ABC10", m.incrementString("ABC009", 6));
    assertEquals("ABC1", m.incrementString("ABC", 6));
    assertEquals("AB00", m.incrementString("AB99", 4));
    assertThrows(RuntimeException.class, () -> m.incrementString("ABCD", 4));
    // Each key starts at the given initial value and counts on from there.
    assertEquals(Arrays.asList(5, 6, 5), Arrays.asList(m.getNextInteger("a", 5), m.getNextInteger("a", 5), m.getNextInteger("b", 5)));
    assertEquals(Arrays.asList(7L, 8L), Arrays.asList(m.getNextLong("c", 7), m.getNextLong("c", 7)));
    // The first call returns the initial string, and later calls increment it ("A01" then "A2").
    assertEquals(Arrays.asList("A01", "A2"), Arrays.asList(m.getNextString("d", "A01", 3), m.getNextString("d", "A01", 3)));
    assertEquals(Arrays.asList(true, false), Arrays.asList(m.cacheIdentifier("e"), m.cacheIdentifier("e")));
    // The lock is taken by a thread that ends without releasing it, so a later counter call on the
    // same key fails.
    Lock lock = ctx.getLockFactory().createLock("a");
    Thread t = new Thread(lock::lock);
    t.start();
    t.join();
    assertThrows(RuntimeException.class, () -> m.getNextInteger("a", 5));
  }
}
