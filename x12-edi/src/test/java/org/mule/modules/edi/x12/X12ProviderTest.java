/*
 * Runs reads with useB2BProvider="true" against an in-memory B2B provider registered as "b2b"
 * before the config loads. Each test adds configs keyed by the party values and optionally a GS
 * functional code, or stores transmissions, then checks how the interchange is parsed or rejected.
 * It checks group configs overriding the interchange config, duplicate numbers found through
 * stored transmissions, provider failures and a missing config.
 */
package org.mule.modules.edi.x12;

import static org.junit.Assert.*;
import static org.mule.modules.edi.x12.X12ConnectorTest.*;

import java.io.ByteArrayInputStream;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.mule.host.*;

import com.lanteren.df.edi.schema.X12Acknowledgment;
import com.mulesoft.api.b2b.*;
import com.mulesoft.api.b2b.config.ConfigType;
import com.mulesoft.api.b2b.memory.InMemoryB2BProvider;
import com.mulesoft.api.b2b.transmission.*;

public class X12ProviderTest {
  final LocalMuleContext ctx = new LocalMuleContext();
  final InMemoryB2BProvider provider = new InMemoryB2BProvider();
  X12EdiModule x12;

  static Map<String, String> values(Map<String, String> base, String... kv) {
    Map<String, String> map = new LinkedHashMap<>(base);
    // Pairs are added after the base entries, so a later key overrides an earlier one. kv must
    // have an even length or the last key indexes past the end. A null value is kept as null.
    for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
    return map;
  }

  /**
   * These match the ISA that x12() builds: qualifiers ZZ, ids SENDER and RECEIVER, and version
   * 00501. The config has no group ids because GOOD sets none, so the handler queries with null
   * application codes.
   */
  static final Map<String, String> PARTIES = values(new HashMap<>(), "interchangeSenderId", "SENDER", "interchangeSenderQualifierId", "ZZ",
      "interchangeReceiverId", "RECEIVER", "interchangeReceiverQualifierId", "ZZ", "version", "00501");

  static Map<String, String> flags(String... kv) {
    Map<String, String> map = new LinkedHashMap<>();
    // Every flag the handler reads through get(...).toString() is filled in, so a config made here
    // never gives a null for those keys. Each flag defaults to "false" unless kv overrides it.
    for (String flag : ("requireUniqueInterchangeNumbers requireUniqueGroupNumbers requireUniqueTransactionNumbers valueLengthErrorFail"
        + " invalidCharacterInValueFail wrongValuesRepeatsFail unknownsSegmentFail segmentOutOfOrderFail unusedSegmentPresentFail"
        + " wrongSegmentsRepeatsFail generate999Acks").split(" ")) map.put(flag, "false");
    map.put("stringCharacterSet", "EXTENDED");
    return values(map, kv);
  }

  @Before public void setUp() throws Exception {
    ctx.getRegistry().registerObject("b2b", provider);
    x12 = load(ctx, GOOD + "useB2BProvider=\"true\"");
  }

  Map<String, Object> read(LocalMuleEvent event) throws Exception {
    // The stream is empty, and these tests rely on the interchange being carried as the event
    // payload.
    return x12.read(new ByteArrayInputStream(new byte[0]), event);
  }

  // The group's config (by GS functional code) overrides the interchange's; the transmission and session are recorded.
  @Test public void readFollowsProviderConfigs() throws Exception {
    // The config keyed by messageType PO applies to the group, so its valueLengthErrorFail and
    // generate999Acks apply there even though the interchange config has both false.
    provider.addConfig(ConfigType.X12, Direction.INBOUND, values(PARTIES, "messageType", "PO"), flags("valueLengthErrorFail", "true", "generate999Acks", "true"));
    provider.addConfig(ConfigType.X12, Direction.INBOUND, PARTIES, flags());
    // The second set's 24-character BEG03 is what valueLengthErrorFail rejects, leaving only the
    // first set and producing a 999.
    String text = x12("000000001", gs("SNDAPP", 1, st("0001", "PO1"), st("0002", "P23456789012345678901234")));
    LocalMuleEvent event = new LocalMuleEvent(text.getBytes());
    Map<String, Object> result = read(event);
    List<?> sets = get(result, "Transactions", "v005010", "850");
    assertEquals(1, sets.size());
    assertEquals("PO1", get(sets, "0", "BEG", "BEG03"));
    assertEquals("999", get(result, "FunctionalAcksGenerated", "0", "SetHeader", "ST01"));
    List<Transmission> received = provider.getTransmissions(Direction.INBOUND, TransmissionType.X12);
    assertEquals(1, received.size());
    assertArrayEquals(text.getBytes(), (byte[]) received.get(0).get("content"));
    assertSame(result, received.get(0).get("edi"));
    assertNotNull(event.getMessage().getInvocationProperty("b2bTransmissionSession"));
  }

  // An interchange number the provider already holds for the parties rejects the interchange.
  @Test public void duplicateFromStoredTransmission() throws Exception {
    provider.addConfig(ConfigType.X12, Direction.INBOUND, PARTIES, flags("requireUniqueInterchangeNumbers", "true"));
    Transmission earlier = new Transmission();
    // The stored control number is "1". The handler queries with "1" because it converts
    // "000000001" to an int and back, dropping the leading zeros.
    for (Map.Entry<String, String> e : values(PARTIES, "interchangeControlNumber", "1").entrySet()) earlier.put(e.getKey(), e.getValue());
    provider.writeTransmission(Direction.INBOUND, earlier, new TransmissionContext(), TransmissionType.X12);
    String text = x12("000000002", gs("SNDAPP", 1, st("0001", "PO1")));
    // Number 000000002 has no stored match, so the interchange is parsed.
    assertNotNull(get(read(new LocalMuleEvent(text.getBytes())), "Transactions", "v005010"));
    text = x12("000000001", gs("SNDAPP", 1, st("0001", "PO1")));
    Map<String, Object> result = read(new LocalMuleEvent(text.getBytes()));
    assertEquals(Collections.emptyMap(), result.get("Transactions"));
    // The duplicate rejection shows up as a generated TA1 carrying the duplicate code, not as an
    // exception from read.
    assertEquals(X12Acknowledgment.InterchangeDuplicateNumber().code, get(result, "InterchangeAcksGenerated", "0", "TA105"));
  }

  // A failing provider rejects the interchange; a missing config fails the read with the lookup key.
  @Test public void providerFailures() throws Exception {
    String text = x12("000000001", gs("SNDAPP", 1, st("0001", "PO1")));
    provider.setFailure(new B2BProviderException("provider down"));
    // A provider error during the config lookup rejects the interchange with its message in
    // Errors, and read still returns a result.
    Map<String, Object> result = read(new LocalMuleEvent(text.getBytes()));
    assertEquals(Collections.emptyMap(), result.get("Transactions"));
    assertTrue(String.valueOf(result.get("Errors")).contains("provider down"));
    provider.setFailure(null);
    try {
      read(new LocalMuleEvent(text.getBytes()));
      fail();
    } catch (Exception e) {
      // With no config registered, the lookup fails with its query in the message.
      // applicationReceiverCode is null because no group id is set.
      assertTrue(e.getMessage(), e.getMessage().contains("Lookup key used was: {applicationReceiverCode=null, interchangeReceiverId=RECEIVER"));
    }
    // A config for the interchange alone (no message type) leaves the group without one.
    provider.addConfig(ConfigType.X12, Direction.INBOUND, values(PARTIES, "messageType", null), flags());
    try {
      read(new LocalMuleEvent(text.getBytes()));
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), String.valueOf(e.getMessage()).contains("version=00501, messageType=PO}"));
    }
  }
}
