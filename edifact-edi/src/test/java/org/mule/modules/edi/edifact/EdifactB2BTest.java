/*
 * Tests that the EDIFACT module, with useB2BProvider set, takes delimiters and validation flags
 * from the provider's INBOUND EDIFACT config and envelope settings from its OUTBOUND config. Reads
 * and writes are recorded as transmissions. setUp registers the in-memory provider before handing
 * the registry to the module and starting it, then adds one config per direction. readWithIds sets
 * the module's own and partner ids before reading, while plain read leaves the parties to the UNB.
 */
package org.mule.modules.edi.edifact;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.mule.host.*;

import com.mulesoft.api.b2b.*;
import com.mulesoft.api.b2b.config.ConfigType;
import com.mulesoft.api.b2b.memory.InMemoryB2BProvider;
import com.mulesoft.api.b2b.transmission.*;

public class EdifactB2BTest {
  /**
   * Interchange REF1 from S1 to R1 with two ORDERS messages. The second message's first BGM value,
   * 2200, is one character longer than 220, and readFollowsProviderConfig expects only the first
   * message to be kept.
   */
  static final String TEXT = "UNB+UNOA:3+S1:ZZ+R1:ZZ+240115:1030+REF1'UNH+M1+ORDERS:D:96A:UN'BGM+220+PO1'UNS+S'UNT+4+M1'"
      + "UNH+M2+ORDERS:D:96A:UN'BGM+2200+PO2'UNS+S'UNT+4+M2'UNZ+2+REF1'";
  /**
   * Uses the INBOUND config's data, component and terminator characters in place of the standard
   * ones.
   */
  static final String PIPED = TEXT.replace('+', '|').replace(':', '^').replace('\'', '#');
  final LocalMuleContext ctx = new LocalMuleContext();
  final InMemoryB2BProvider provider = new InMemoryB2BProvider();
  final EdifactEdiModule module = new EdifactEdiModule();

  static Map<String, String> map(String... kv) {
    Map<String, String> map = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
    return map;
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object map, String... path) {
    // Steps through lists by parsed index and through maps by key; a missing key yields null, and
    // a further step on null throws NullPointerException.
    for (String key : path) map = (map instanceof List) ? ((List<?>) map).get(Integer.parseInt(key)) : ((Map<String, ?>) map).get(key);
    return (T) map;
  }

  @Before public void setUp() throws Exception {
    // Registered before the registry goes to the module and onStart runs.
    ctx.getRegistry().registerObject("b2b", provider);
    module.setRegistry(ctx.getRegistry());
    module.setSchemas(Arrays.asList("edifactb2b/orders.esl"));
    module.setUseB2BProvider(true);
    module.onStart();
    // INBOUND config keyed only by interchange sender S1 and receiver R1, with
    // valueLengthErrorFail set.
    provider.addConfig(ConfigType.EDIFACT, Direction.INBOUND, map("interchangeSenderId", "S1", "interchangeReceiverId", "R1"), map("dataSeparator",
        "|", "componentSeparator", "^", "repetitionSeparator", "*", "segmentTerminator", "#", "releaseCharacter", "?", "valueLengthErrorFail", "true"));
    // OUTBOUND config keyed by the reverse parties plus version D96A and message type ORDERS;
    // writeFollowsProviderConfig finds its UNA, syntax version 3, reference 900 and message number
    // 7 in the output.
    provider.addConfig(ConfigType.EDIFACT, Direction.OUTBOUND, map("interchangeSenderId", "R1", "interchangeReceiverId", "S1", "version", "D96A",
        "messageType", "ORDERS"), map("sendSyntaxVersion", "VERSION3", "ackRequested", "true", "dataSeparator", "+", "componentSeparator", ":",
        "repetitionSeparator", "*", "segmentTerminator", "'", "releaseCharacter", "?", "initialInterchangeNumber", "900", "initialGroupNumber", "1",
        "initialMessageNumber", "7", "sendGroups", "false", "sendUniqueGroupNumbers", "false", "sendUniqueMessageNumbers", "true", "lineEnding",
        "LF", "alwaysSendUna", "true", "characterEncoding", "ASCII_B", "invalidCharacterInValueFail", "false"));
  }

  Map<String, Object> read(LocalMuleEvent event) throws Exception {
    // The stream is empty; the interchange comes from the event payload.
    return module.read(new ByteArrayInputStream(new byte[0]), event);
  }

  Map<String, Object> readWithIds(LocalMuleEvent event) throws Exception {
    // Module ids take precedence over the UNB's ids when the handler queries the provider.
    module.setInterchangeIdSelf("R1");
    module.setInterchangeIdPartner("S1");
    return read(event);
  }

  // With both ids configured the INBOUND config gives the delimiters and the flags; the read is recorded.
  @Test public void readFollowsProviderConfig() throws Exception {
    LocalMuleEvent event = new LocalMuleEvent(PIPED.getBytes());
    Map<String, Object> result = readWithIds(event);
    // Data, component, repetition, terminator and release characters, in that order, all from the
    // INBOUND config.
    assertEquals("|^*#?", result.get("Delimiters"));
    List<?> messages = get(result, "Messages", "D96A", "ORDERS");
    assertEquals(1, messages.size());
    assertEquals("PO1", get(messages, "0", "BGM", "BGM02"));
    // The read is recorded with the raw bytes and the same result map, and the session is left as
    // a flow variable.
    Transmission received = provider.getTransmissions(Direction.INBOUND, TransmissionType.EDIFACT).get(0);
    assertArrayEquals(PIPED.getBytes(), (byte[]) received.get("content"));
    assertSame(result, received.get("edi"));
    assertNotNull(event.getFlowVariable("b2bTransmissionSession"));
  }

  // The handler rejects the interchange when the provider fails and fails the read when no config fits.
  @Test public void handlerProviderFailures() throws Exception {
    // While the provider throws, the read yields no messages and the error text appears in Errors.
    provider.setFailure(new B2BProviderException("provider down"));
    Map<String, Object> result = read(new LocalMuleEvent(TEXT.getBytes()));
    assertEquals(Collections.emptyMap(), result.get("Messages"));
    assertTrue(String.valueOf(result.get("Errors")).contains("provider down"));
    provider.setFailure(null);
    try {
      // Sender S9 matches no INBOUND config, and the read throws. Its lookup key starts with the
      // UNB's receiver R1 and qualifier ZZ, because this path sets no module ids.
      read(new LocalMuleEvent(TEXT.replace("S1", "S9").getBytes()));
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Lookup key used was: {interchangeReceiverId=R1, interchangeReceiverIdQualifier=ZZ"));
    }
  }

  // The provider's flag, not the module's, lets a message reference repeat in another group.
  @Test public void providerFlagDecidesMessageReferences() throws Exception {
    // The module demands unique message numbers, yet both M1 messages are kept. The handler's UNH
    // check and per-group cache follow the provider flag, which the INBOUND config leaves unset
    // and so reads as false.
    module.setRequireUniqueMessageNumbers(true);
    // %1$d puts the same number in UNG and UNE, giving groups G1 and G2 with an M1 message each.
    String group = "UNG+ORDERS+GS+GR+240115:1030+G%1$d+UN+D:96A'UNH+M1+ORDERS:D:96A:UN'BGM+220+PO1'UNS+S'UNT+4+M1'UNE+1+G%1$d'";
    String text = "UNB+UNOA:3+S1:ZZ+R1:ZZ+240115:1030+REF2'" + String.format(group, 1) + String.format(group, 2) + "UNZ+2+REF2'";
    assertEquals(2, ((List<?>) get(read(new LocalMuleEvent(text.getBytes())), "Messages", "D96A", "ORDERS")).size());
  }

  // The OUTBOUND config of parties, version and message type drives the write, which is recorded; without one the write fails.
  @Test public void writeFollowsProviderConfig() throws Exception {
    // Write input is a read result without delimiters and interchange data.
    Map<String, Object> map = readWithIds(new LocalMuleEvent(PIPED.getBytes()));
    map.remove("Delimiters");
    map.remove("Interchange");
    LocalMuleEvent event = new LocalMuleEvent("");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Every party and envelope argument is null, yet the output and the record carry R1 and S1.
    module.write(map, null, null, null, null, null, null, null, null, event).write(event, out);
    String text = out.toString();
    assertTrue(text, text.startsWith("UNA:+.?*'\nUNB+UNOB:3+R1+S1+"));
    // Reference 900 with ack request 1 in UNB, message reference 7 in UNH and UNT, no UNG since
    // sendGroups is false, and UNZ counting one message.
    assertTrue(text, text.contains("+900++++1'\nUNH+7+ORDERS:D:96A:UN'\nBGM+220+PO1'\nUNS+S'\nUNT+4+7'\nUNZ+1+900'"));
    Transmission sent = provider.getTransmissions(Direction.OUTBOUND, TransmissionType.EDIFACT).get(0);
    assertArrayEquals(out.toByteArray(), (byte[]) sent.get("content"));
    assertEquals("900 R1 S1", sent.get("interchangeControlReference") + " " + sent.get("interchangeSenderId") + " " + sent.get("interchangeReceiverId"));
    assertNotNull(event.getFlowVariable("b2bTransmissionSession"));
    try {
      // Sender R2 matches no OUTBOUND config, and the exception quotes the lookup key starting
      // with that id.
      module.write(map, "R2", null, null, null, null, null, null, null, event);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Lookup key used was: {interchangeSenderId=R2"));
    }
  }
}
