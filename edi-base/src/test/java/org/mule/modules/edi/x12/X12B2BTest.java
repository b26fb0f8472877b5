/*
 * Tests that the X12 module, with useB2BProvider set, takes its read and write settings from an
 * in-memory B2B provider and records each transmission there. setUp registers the provider in the
 * context registry, hands that registry to the module and starts it. It then adds one INBOUND and
 * one OUTBOUND X12 config, each keyed by the two parties. Each test reads the shared two-set
 * interchange from the event payload, because the stream passed to read is empty, and walks the
 * nested result with get.
 */
package org.mule.modules.edi.x12;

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

public class X12B2BTest {
  /**
   * Interchange from SENDER to RECEIVER, version 00501, with two 850 sets. The second set's BEG03
   * value is 24 characters long, and readFollowsProviderConfig expects only the first set to be
   * kept under valueLengthErrorFail.
   */
  static final String TEXT = "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *230101*1200*^*00501*000000001*0*P*:~"
      + "GS*PO*SNDAPP*RCVAPP*20230101*1200*1*X*005010~ST*850*0001~BEG*00*SA*PO1*20230101~PO1*1*10~SE*4*0001~"
      + "ST*850*0002~BEG*00*SA*P23456789012345678901234*20230101~PO1*1*10~SE*4*0002~GE*2*1~IEA*1*000000001~";
  final LocalMuleContext ctx = new LocalMuleContext();
  final InMemoryB2BProvider provider = new InMemoryB2BProvider();
  final X12EdiModule x12 = new X12EdiModule();
  /**
   * The payload of this event, not the stream given to read, carries the interchange.
   */
  final LocalMuleEvent event = new LocalMuleEvent(TEXT.getBytes());

  static Map<String, String> map(String... kv) {
    Map<String, String> map = new LinkedHashMap<>();
    // Arguments alternate key and value, so an odd-length list throws
    // ArrayIndexOutOfBoundsException at the last key; insertion order is kept.
    for (int i = 0; i < kv.length; i += 2) map.put(kv[i], kv[i + 1]);
    return map;
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object map, String... path) {
    // A step is parsed as an index when the current value is a List and used as a map key
    // otherwise, so Transactions, v005010, 850, 0 yields the first 850 set. A missing key yields
    // null, and any further step on null throws NullPointerException.
    for (String key : path) map = (map instanceof List) ? ((List<?>) map).get(Integer.parseInt(key)) : ((Map<String, ?>) map).get(key);
    return (T) map;
  }

  @Before public void setUp() throws Exception {
    // Registered first, so it is already in the registry the module receives before onStart runs.
    ctx.getRegistry().registerObject("b2b", provider);
    x12.setRegistry(ctx.getRegistry());
    x12.setSchemas(Arrays.asList("x12b2b/850.esl"));
    x12.setUseB2BProvider(true);
    x12.setCharacterEncoding(X12EdiModule.X12CharacterEncoding.ASCII);
    x12.onStart();
    // Value length errors fail the set, while every check in the list below is set to false.
    Map<String, String> flags = map("valueLengthErrorFail", "true", "stringCharacterSet", "EXTENDED");
    for (String flag : ("requireUniqueInterchangeNumbers requireUniqueGroupNumbers requireUniqueTransactionNumbers invalidCharacterInValueFail"
        + " wrongValuesRepeatsFail unknownsSegmentFail segmentOutOfOrderFail unusedSegmentPresentFail wrongSegmentsRepeatsFail").split(" ")) flags.put(flag, "false");
    // INBOUND config matched by ISA sender, receiver, their qualifiers and control version;
    // providerFailures renames the sender so that it no longer matches.
    provider.addConfig(ConfigType.X12, Direction.INBOUND, map("interchangeSenderId", "SENDER", "interchangeSenderQualifierId", "ZZ",
        "interchangeReceiverId", "RECEIVER", "interchangeReceiverQualifierId", "ZZ", "interchangeControlVersionNumber", "00501"), flags);
    // OUTBOUND config for the reverse direction. writeFollowsProviderConfig finds its separators,
    // LF line ending, initial numbers 41, 7 and 3, ack request and usage indicator T in the
    // output.
    provider.addConfig(ConfigType.X12, Direction.OUTBOUND, map("applicationSenderCode", "RCVAPP", "interchangeSenderId", "RECEIVER",
        "interchangeSenderQualifierId", "ZZ", "applicationReceiverCode", "SNDAPP", "interchangeReceiverId", "SENDER",
        "interchangeReceiverQualifierId", "ZZ", "interchangeControlVersionNumber", "00501"), map("characterEncoding", "ASCII",
        "stringCharacterSet", "EXTENDED", "dataSeparator", "|", "componentSeparator", "<", "repetitionSeparator", "}", "segmentTerminator",
        "!", "lineEnding", "LF", "sendUniqueGroupNumbers", "false", "sendUniqueTransactionNumbers", "false", "initialInterchangeNumber", "41",
        "initialGroupNumber", "7", "initialSetNumber", "3", "ackRequested", "true", "defaultUsageIndicator", "T"));
  }

  Map<String, Object> read(LocalMuleEvent e) throws Exception {
    // The stream is empty; the interchange comes from the event.
    return x12.read(new ByteArrayInputStream(new byte[0]), e);
  }

  // The 1.0.0 handler finds the config by ISA parties and control version and parses by its flags; the read is recorded.
  @Test public void readFollowsProviderConfig() throws Exception {
    Map<String, Object> result = read(event);
    // Only the first 850 set is kept, and its BEG03 is PO1.
    assertEquals(1, ((List<?>) get(result, "Transactions", "v005010", "850")).size());
    assertEquals("PO1", get(result, "Transactions", "v005010", "850", "0", "BEG", "BEG03"));
    // The read is recorded as an INBOUND X12 transmission holding the raw bytes and the same
    // result map, and a session is left on the event as an invocation property.
    List<Transmission> received = provider.getTransmissions(Direction.INBOUND, TransmissionType.X12);
    assertArrayEquals(TEXT.getBytes(), (byte[]) received.get(0).get("content"));
    assertSame(result, received.get(0).get("edi"));
    assertNotNull(event.getMessage().getInvocationProperty("b2bTransmissionSession"));
  }

  // A failing provider and a missing config each reject the interchange.
  @Test public void providerFailures() throws Exception {
    // While the provider throws, the read returns no transactions and the exception text shows up
    // in Errors instead of escaping.
    provider.setFailure(new B2BProviderException("provider down"));
    Map<String, Object> result = read(event);
    assertEquals(Collections.emptyMap(), result.get("Transactions"));
    assertTrue(String.valueOf(result.get("Errors")).contains("provider down"));
    provider.setFailure(null);
    // Replacing "SENDER " with "OTHER  " keeps the ISA field at 15 characters but matches no
    // INBOUND config, and Errors then quotes the lookup key.
    result = read(new LocalMuleEvent(TEXT.replace("SENDER ", "OTHER  ")));
    assertEquals(Collections.emptyMap(), result.get("Transactions"));
    assertTrue(String.valueOf(result.get("Errors")).contains("Lookup key used was: {applicationReceiverCode=null, interchangeReceiverId=RECEIVER"));
  }

  // The OUTBOUND config of the parties drives the write and the transmission records it; without one the write fails.
  @Test public void writeFollowsProviderConfig() throws Exception {
    // Builds the write input from a read result, with envelope data and delimiters removed.
    Map<String, Object> map = read(event);
    Map<String, Object> set = get(map, "Transactions", "v005010", "850", "0");
    set.remove("Interchange");
    set.remove("Group");
    map.remove("Delimiters");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Arguments give the sender's qualifier, id and application code, then the receiver's,
    // matching the OUTBOUND config; the returned object writes the text to the stream.
    x12.write(map, "ZZ", "RECEIVER", "RCVAPP", "ZZ", "SENDER", "SNDAPP", event).write(event, out);
    String text = out.toString();
    assertTrue(text, text.startsWith("ISA|00|          |00|          |ZZ|RECEIVER       |ZZ|SENDER         |"));
    // Interchange number 41 is padded to nine digits, followed by ack requested 1, usage T,
    // component separator < and terminator ! with LF; GS carries RCVAPP as sender.
    assertTrue(text, text.contains("|}|00501|000000041|1|T|<!\nGS|PO|RCVAPP|SNDAPP|"));
    // Group number 7 and set number 3 come from the initial numbers, since unique numbering is
    // off.
    assertTrue(text, text.contains("|7|X|005010!\nST|850|0003!\nBEG|00|SA|PO1|20230101!\n"));
    // The write is recorded with the output bytes, interchange number 41 and group numbers.
    Transmission sent = provider.getTransmissions(Direction.OUTBOUND, TransmissionType.X12).get(0);
    assertArrayEquals(out.toByteArray(), (byte[]) sent.get("content"));
    assertEquals(41, sent.get("interchangeControlNumber"));
    assertEquals(Arrays.asList(7), sent.get("functionalGroupControlNumbers"));
    assertEquals("RECEIVER SNDAPP", sent.get("interchangeSenderId") + " " + sent.get("applicationReceiverCode"));
    // With receiver NOBODY no OUTBOUND config fits, and the write throws with a message quoting
    // the lookup key.
    try {
      x12.write(map, "ZZ", "RECEIVER", "RCVAPP", "ZZ", "NOBODY", "SNDAPP", event);
      fail();
    } catch (Exception e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Lookup key used was: {applicationSenderCode=RCVAPP"));
      assertTrue(e.getMessage(), e.getMessage().contains("interchangeReceiverId=NOBODY"));
    }
  }
}
