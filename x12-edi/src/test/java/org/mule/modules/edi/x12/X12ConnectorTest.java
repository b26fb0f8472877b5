/*
 * Tests the module end to end from an XML config string. load wraps the given attributes in a
 * config element named "x12" with one 850 schema, and takes the resulting adapter from the
 * context. st, gs and x12 nest into a complete interchange whose trailer counts and control
 * numbers match their headers. get and field walk result maps and metadata models by path.
 * X12ProviderTest imports these static helpers, so changing their output changes both test
 * classes.
 */
package org.mule.modules.edi.x12;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.*;

import org.junit.Test;
import org.mule.api.transport.OutputHandler;
import org.mule.common.Result;
import org.mule.common.metadata.*;
import org.mule.common.metadata.datatype.DataType;
import org.mule.host.*;
import org.mule.modules.edi.x12.adapters.X12EdiModuleInjectionAdapter;
import org.mule.modules.edi.x12.processors.WriteMessageProcessor;
import org.springframework.core.io.ByteArrayResource;

import com.lanteren.df.edi.schema.X12Acknowledgment;

public class X12ConnectorTest {
  /**
   * The string ends with a space so tests can append more attributes. initialInterchangeNumber 5
   * and initialSetNumber 1001 are the numbers writesThroughProcessor expects in its output:
   * 000000005, then 1001 and 1002.
   */
  static final String GOOD = "characterEncoding=\"ASCII\" stringCharacterSet=\"EXTENDED\" dataSeparator=\"*\" componentSeparator=\":\""
      + " repetitionSeparator=\"^\" segmentTerminator=\"~\" lineEnding=\"LF\" defaultUsageIndicator=\"T\" initialInterchangeNumber=\"5\""
      + " initialGroupNumber=\"1\" initialSetNumber=\"1001\" ";
  final LocalMuleContext ctx = new LocalMuleContext();

  static X12EdiModuleInjectionAdapter load(LocalMuleContext ctx, String attrs) throws Exception {
    // The schema path is relative to the working directory, so it resolves only when tests run
    // from a directory beside edi-base.
    String xml = "<mule xmlns:x12-edi=\"http://www.mulesoft.org/schema/mule/x12-edi\"><x12-edi:config name=\"x12\" " + attrs
        + "><x12-edi:schemas><x12-edi:schema>../edi-base/src/test/resources/x12b2b/850.esl</x12-edi:schema></x12-edi:schemas>"
        + "</x12-edi:config></mule>";
    // The key "x12" must match the name attribute written above.
    return (X12EdiModuleInjectionAdapter) new XmlConfigLoader(ctx).load(new ByteArrayResource(xml.getBytes())).get("x12");
  }

  /**
   * SE01 is 4 because the set has exactly ST, BEG, PO1 and SE. n is repeated in ST02 and SE02, and
   * po lands in BEG03.
   */
  static String st(String n, String po) {
    return "ST*850*" + n + "~BEG*00*SA*" + po + "*20230101~PO1*1*10~SE*4*" + n + "~";
  }

  /**
   * The group number n goes in both GS06 and GE02, and GE01 is the number of sets passed. For
   * example, gs("SNDAPP", 7, a, b) ends "GE*2*7~".
   */
  static String gs(String sender, int n, String... sets) {
    return "GS*PO*" + sender + "*RCVAPP*20230101*1200*" + n + "*X*005010~" + String.join("", sets) + "GE*" + sets.length + "*" + n + "~";
  }

  static String x12(String n, String... groups) {
    // The sender and receiver ids are padded to 15 characters with qualifier ZZ. The separators
    // "*", ":", "^" and "~" match those in GOOD, and version 00501 is what X12ProviderTest uses as
    // its lookup version.
    return "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *230101*1200*^*00501*" + n + "*0*P*:~"
        + String.join("", groups) + "IEA*" + groups.length + "*" + n + "~";
  }

  static Map<String, Object> read(X12EdiModule module, String text) throws Exception {
    // The same bytes are passed both as the input stream and as the event payload.
    return module.read(new ByteArrayInputStream(text.getBytes()), new LocalMuleEvent(text.getBytes()));
  }

  @SuppressWarnings("unchecked")
  static <T> T get(Object map, String... path) {
    // A key that parses as a number indexes into a list, and any other key looks up a map. Only
    // the last step may give null; a null partway through makes the next step throw
    // NullPointerException.
    for (String key : path) map = (map instanceof List) ? ((List<?>) map).get(Integer.parseInt(key)) : ((Map<String, ?>) map).get(key);
    return (T) map;
  }

  static ObjectMetaDataModel field(MetaDataModel model, String... path) {
    for (String key : path) {
      model = ((ObjectMetaDataModel) model).getFields().get(key);
      // List models are unwrapped to their element model, so a path can cross repeated loops, as
      // in field(set, "PO1", "PO1"). With no path, the model is just cast.
      if (model instanceof ListMetaDataModel) model = ((ListMetaDataModel) model).getElementModel();
    }
    return (ObjectMetaDataModel) model;
  }

  // The XML config loads into a started injection adapter that holds the attributes and the schemas.
  @Test public void configLoadsStartedAdapter() throws Exception {
    X12EdiModuleInjectionAdapter x12 = load(ctx, GOOD + "interchangeIdSelf=\"RECEIVER\" generate999Acks=\"true\"");
    assertSame(x12, ctx.getRegistry().lookupObject("x12"));
    assertEquals("RECEIVER", x12.getInterchangeIdSelf());
    assertEquals(X12EdiModule.SegmentWhitespace.LF, x12.getLineEnding());
    assertTrue(x12.isGenerate999Acks());
    assertTrue(x12.getCombinedSchema().structures().contains("850"));
  }

  // A setter's validation fails the load with its own message.
  @Test public void badSettingsFailTheLoad() {
    for (String[] bad : new String[][] { { "interchangeIdQualifierSelf=\"Z!\"", "Character '!' not allowed in id value interchangeIdQualifierSelf" },
        { "interchangeIdQualifierPartner=\"Z\"", "Value 'Z' too short for interchangeIdQualifierPartner" },
        { "segmentTerminator=\"A\"", "Invalid separator or substitution character A for segmentTerminator" } }) {
      try {
        load(new LocalMuleContext(), bad[0]);
        // fail throws AssertionError, which this catch for Exception does not take, so a load that
        // succeeds still fails the test.
        fail(bad[0]);
      } catch (Exception e) {
        String messages = "";
        // The loader may wrap the setter's exception, so every message along the cause chain is
        // joined before matching.
        for (Throwable t = e; t != null; t = t.getCause()) messages += t.getMessage();
        assertTrue(messages, messages.contains(bad[1]));
      }
    }
  }

  // Read parses each set through the HF1 DirectEnvelopeHandler into the transactions map.
  @Test public void readsInterchange() throws Exception {
    X12EdiModule x12 = load(ctx, GOOD + "interchangeIdPartner=\"SENDER\" groupIdPartner=\"SNDAPP\"");
    Map<String, Object> result = read(x12, x12("000000001", gs("SNDAPP", 1, st("0001", "PO1"), st("0002", "PO2"))));
    // The delimiters are read from the ISA, in the order data, component, repetition and segment
    // terminator.
    assertEquals("*:^~", result.get("Delimiters"));
    List<Map<String, Object>> sets = get(result, "Transactions", "v005010", "850");
    assertEquals(2, sets.size());
    assertEquals("PO2", get(sets, "1", "BEG", "BEG03"));
    assertEquals("SNDAPP", get(sets, "0", "Group", "GS02"));
    // The quantity is parsed as a number, so it is compared through Number rather than as the
    // string "10".
    assertEquals(10, ((Number) get(sets, "0", "PO1", "0", "PO1", "PO102")).intValue());
    assertEquals("[]", String.valueOf(result.get("Errors")));
  }

  // The HF1 handler fails a group of other parties and rejects a group number repeated in or across interchanges.
  @Test public void groupChecks() throws Exception {
    X12EdiModule x12 = load(ctx, GOOD + "groupIdPartner=\"SNDAPP\"");
    try {
      read(x12, x12("000000001", gs("OTHER", 1, st("0001", "PO1"))));
      fail();
    } catch (Exception e) {
      // The message is thrown out of read, not collected in Errors.
      assertEquals("Group application sender/receiver information does not match configuration", e.getMessage());
    }
    // Group number 7 appears twice in one interchange. The second group is dropped and reported,
    // and only the first group's set is kept.
    Map<String, Object> result = read(x12, x12("000000002", gs("SNDAPP", 7, st("0001", "PO1")), gs("SNDAPP", 7, st("0002", "PO2"))));
    assertEquals(1, ((List<?>) get(result, "Transactions", "v005010", "850")).size());
    assertEquals("PO1", get(result, "Transactions", "v005010", "850", "0", "BEG", "BEG03"));
    assertTrue(String.valueOf(result.get("Errors")).contains(X12Acknowledgment.GroupControlNumberError().code));
    // With the setting on, group number 9 is rejected in a later interchange as well, leaving no
    // 005010 transactions.
    x12.setRequireUniqueGroupNumbers(true);
    read(x12, x12("000000003", gs("SNDAPP", 9, st("0001", "PO1"))));
    assertNull(get(read(x12, x12("000000004", gs("SNDAPP", 9, st("0001", "PO1")))), "Transactions", "v005010"));
  }

  // The processor writes the map it is given through the named config, as read but for numbers and dates.
  @Test public void writesThroughProcessor() throws Exception {
    Map<String, Object> map = read(load(ctx, GOOD), x12("000000001", gs("SNDAPP", 1, st("0001", "PO1"), st("0002", "PO2"))));
    WriteMessageProcessor processor = new WriteMessageProcessor("write");
    processor.setMuleContext(ctx);
    // The config is found by its name through the context set above, and "#[payload]" takes the
    // map from the event payload.
    processor.setModuleObject("x12");
    processor.setMap("#[payload]");
    LocalMuleEvent event = new LocalMuleEvent(map);
    // process returns the same event. Its payload becomes an OutputHandler that writes the text
    // only when write is called.
    assertSame(event, processor.process(event));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ((OutputHandler) event.getMessage().getPayload()).write(event, out);
    String text = out.toString();
    assertTrue(text, text.startsWith("ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *"));
    assertTrue(text, text.contains("*^*00501*000000005*0*P*:~\nGS*PO*SNDAPP*RCVAPP*"));
    // The sets are renumbered from 1001, not kept as the 0001 and 0002 that were read, and
    // lineEnding LF puts a newline after each terminator.
    assertTrue(text, text.contains("*1*X*005010~\nST*850*1001~\nBEG*00*SA*PO1*20230101~\nPO1*1*10~\nSE*4*1001~\nST*850*1002~"));
    assertTrue(text, text.endsWith("SE*4*1002~\nGE*2*1~\nIEA*1*000000005~\n"));
  }

  // Metadata: the write input model, the read model, the output model and the keys.
  @Test public void describesMessages() throws Exception {
    X12EdiModuleInjectionAdapter x12 = load(ctx, GOOD);
    WriteMessageProcessor processor = new WriteMessageProcessor("write");
    processor.setModuleObject(x12);
    Result<MetaData> input = processor.getInputMetaData();
    assertEquals(Result.Status.SUCCESS, input.getStatus());
    MetaDataModel out = input.get().getPayload();
    // The write input keys are compared as a list, so their order is part of the check.
    assertEquals(Arrays.asList("InterchangeAcksToSend", "Interchange", "Group", "Transactions"), new ArrayList<>(field(out).getFields().keySet()));
    assertTrue(field(out, "InterchangeAcksToSend").getFields().containsKey("TA101"));
    ObjectMetaDataModel set = field(out, "Transactions", "v005010", "850");
    assertEquals(Arrays.asList("Interchange", "Group", "SetHeader", "BEG", "PO1"), new ArrayList<>(set.getFields().keySet()));
    assertEquals(DataType.STRING, field(set, "BEG").getFields().get("BEG03").getDataType());
    assertEquals(DataType.DECIMAL, field(set, "PO1", "PO1").getFields().get("PO102").getDataType());
    // ISA09 is typed as a date and ISA10 as an integer.
    assertEquals(DataType.DATE_TIME, field(set, "Interchange").getFields().get("ISA09").getDataType());
    assertEquals(DataType.INTEGER, field(set, "Interchange").getFields().get("ISA10").getDataType());
    // The output model is a plain Java model of OutputHandler, which matches the payload that
    // writesThroughProcessor reads back.
    assertEquals(OutputHandler.class, ((DefaultPojoMetaDataModel) processor.getOutputMetaData(null).get().getPayload()).getPojoClass());

    List<MetaDataKey> keys = x12.getMetaDataKeys().get();
    assertEquals("InMessage", keys.get(0).getId());
    assertEquals("OutMessage", keys.get(1).getId());
    MetaDataModel in = x12.getMetaData(keys.get(0)).get().getPayload();
    // The read model's keys are compared as a set, so their order is not checked.
    assertEquals(new HashSet<>(Arrays.asList("Delimiters", "FunctionalAcksGenerated", "InterchangeAcksGenerated", "InterchangeAcksReceived",
        "Errors", "Transactions")), field(in).getFields().keySet());
    assertTrue(field(in, "FunctionalAcksGenerated").getFields().containsKey("AK1"));
    assertTrue(field(in, "Transactions", "v005010", "850").getFields().containsKey("Errors"));
  }

  // getGenericMetaData fails without a module object and with one that gives no metadata.
  @Test public void genericMetaDataFailures() {
    WriteMessageProcessor processor = new WriteMessageProcessor("write");
    DefaultMetaDataKey key = new DefaultMetaDataKey("OutMessage", null);
    Result<MetaData> result = processor.getGenericMetaData(key);
    assertEquals(Result.Status.FAILURE, result.getStatus());
    assertEquals("No module object is set for operation write", result.getMessage());
    // A plain module rather than an injection adapter is set here, and metadata then fails with a
    // connection manager message.
    processor.setModuleObject(new X12EdiModule());
    result = processor.getInputMetaData();
    assertEquals(Result.Status.FAILURE, result.getStatus());
    assertTrue(result.getMessage().contains("there was no connection manager available"));
  }
}
