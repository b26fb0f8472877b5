package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.WriteException;
import com.lanteren.df.edi.lexical.X12Writer;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.util.Failure;
import scala.util.Success;
import scala.util.Try;

/**
 * Writes a data map, shaped as X12InterchangeParser returns it, as one X12 interchange: the ISA,
 * the TA1s to send, then the sets of the transactions map in groups, with control numbers from a
 * number provider, and the IEA.
 */
public class X12SchemaWriter extends SchemaWriter {

  private final OutputStream stream;
  private final X12NumberProvider numbers;
  private final X12WriterConfig config;

  public X12SchemaWriter(OutputStream stream, X12NumberProvider numbers, X12WriterConfig config) {
    this.stream = stream;
    this.numbers = numbers;
    this.config = config;
  }

  /**
   * Writes the interchange and flushes the output, which is left open. Interchange values are
   * those of the map's Interchange map, over which the first set's win; group values those of the
   * map's Group map, over which each set's win; an ST03 in the map's SetHeader map wins over the
   * set's. Each set is written with the structure under its StructureSchema key, and sets with
   * the same functional group, application sender and receiver and version share a group.
   * @return the interchange control number written, or a Failure
   */
  @SuppressWarnings("unchecked")
  public Try<Object> write(Map<String,Object> map) {
    try {
      String delims = config.delimiters();
      X12Writer writer = new X12Writer(stream, config.charset(), delims.charAt(0), delims.charAt(1),
        (delims.charAt(2) == 'U') ? -1 : delims.charAt(2), delims.charAt(3), config.lineEnding(),
        config.substitutionChar(), config.characterRestriction());

      List<Map<String,Object>> sets = new ArrayList<Map<String,Object>>();
      Map<String,Object> versions = (Map<String,Object>)map.get(X12SchemaDefs.transactionsMap());
      if (versions != null) {
        for (Object byId : versions.values()) {
          for (Object list : ((Map<String,Object>)byId).values()) {
            sets.addAll((List<Map<String,Object>>)list);
          }
        }
      }

      Map<String,Object> interchange = copy(map.get(SchemaJavaValues.interchangeKey()));
      if (!sets.isEmpty()) {
        interchange.putAll(copy(sets.get(0).get(SchemaJavaValues.interchangeKey())));
      }
      interchange.remove("ISA09");
      interchange.remove("ISA10");
      String ident = numbers.interchangeIdentifier(text(interchange.get("ISA05")),
        text(interchange.get("ISA06")), text(interchange.get("ISA07")),
        text(interchange.get("ISA08")));
      Integer controlNumber = numbers.nextInterchange(ident);
      interchange.put(X12SchemaDefs.interControlNumberHeaderKey(), controlNumber);
      writer.init(interchange);

      List<Map<String,Object>> ta1s =
        (List<Map<String,Object>>)map.get(SchemaJavaValues.interchangeAcksToSend());
      if (ta1s != null) {
        for (Map<String,Object> ta1 : ta1s) {
          writer.writeSegment(X12Acknowledgment.segTA1(), ta1);
        }
      }

      // Sets go into groups by their group header values, in order of first appearance.
      Map<String,Object> groupDefaults = copy(map.get(SchemaJavaValues.groupKey()));
      Map<List<Object>,Map<String,Object>> groupValues =
        new LinkedHashMap<List<Object>,Map<String,Object>>();
      Map<List<Object>,List<Map<String,Object>>> groupSets =
        new LinkedHashMap<List<Object>,List<Map<String,Object>>>();
      for (Map<String,Object> set : sets) {
        EdiSchema.Structure structure = structure(set);
        Map<String,Object> gs = new HashMap<String,Object>(groupDefaults);
        gs.putAll(copy(set.get(SchemaJavaValues.groupKey())));
        if (structure.group().isDefined()) {
          gs.put(X12SchemaDefs.groupFunctionalIdentifierKey(), structure.group().get());
        }
        List<Object> key = new ArrayList<Object>();
        key.add(gs.get(X12SchemaDefs.groupFunctionalIdentifierKey()));
        key.add(gs.get(X12SchemaDefs.groupApplicationSenderKey()));
        key.add(gs.get(X12SchemaDefs.groupApplicationReceiverKey()));
        key.add(gs.get(X12SchemaDefs.groupVersionReleaseIndustryKey()));
        if (!groupSets.containsKey(key)) {
          groupValues.put(key, gs);
          groupSets.put(key, new ArrayList<Map<String,Object>>());
        }
        groupSets.get(key).add(set);
      }

      Map<String,Object> setDefaults = copy(map.get(X12SchemaDefs.setKey()));
      for (List<Object> key : groupSets.keySet()) {
        Map<String,Object> gs = groupValues.get(key);
        String sender = text(gs.get(X12SchemaDefs.groupApplicationSenderKey()));
        String receiver = text(gs.get(X12SchemaDefs.groupApplicationReceiverKey()));
        Date now = new Date();
        gs.put("GS04", new SimpleDateFormat("yyyyMMdd").format(now));
        gs.put("GS05", new SimpleDateFormat("HHmm").format(now));
        Integer groupNumber = numbers.nextGroup(ident, sender, receiver);
        gs.put(X12SchemaDefs.groupControlNumberHeaderKey(), groupNumber);
        writer.writeSegment(X12SchemaDefs.GSSegment(), gs);
        writer.countGroup();
        List<Map<String,Object>> members = groupSets.get(key);
        for (Map<String,Object> set : members) {
          EdiSchema.Structure structure = structure(set);
          String setNumber = numbers.nextSet(ident, sender, receiver);
          // Numeric control numbers are padded to the minimum length of ST02.
          while (setNumber.length() < 4 && setNumber.matches("[0-9]+")) {
            setNumber = "0" + setNumber;
          }
          Map<String,Object> st = new HashMap<String,Object>();
          st.put(X12SchemaDefs.setIdentifierCodeKey(), structure.ident());
          st.put(X12SchemaDefs.setControlNumberHeaderKey(), setNumber);
          Object reference = setDefaults.get(X12SchemaDefs.setImplementationConventionKey());
          if (reference == null) {
            reference = copy(set.get(X12SchemaDefs.setKey()))
              .get(X12SchemaDefs.setImplementationConventionKey());
          }
          if (reference != null) {
            st.put(X12SchemaDefs.setImplementationConventionKey(), reference);
          }
          writer.writeSegment(X12SchemaDefs.STSegment(), st);
          int count = writeStructure(writer, structure, set);
          Map<String,Object> se = new HashMap<String,Object>();
          se.put("SE01", count + 2);
          se.put("SE02", setNumber);
          writer.writeSegment(X12SchemaDefs.SESegment(), se);
        }
        Map<String,Object> ge = new HashMap<String,Object>();
        ge.put("GE01", members.size());
        ge.put("GE02", groupNumber);
        writer.writeSegment(X12SchemaDefs.GESegment(), ge);
      }
      writer.term(interchange);
      writer.flush();
      return new Success<Object>(controlNumber);
    } catch (Exception e) {
      return new Failure<Object>(e);
    }
  }

  /** The structure a set is written with. */
  private static EdiSchema.Structure structure(Map<String,Object> set) throws WriteException {
    Object structure = set.get(SchemaJavaValues.structureSchema());
    if (!(structure instanceof EdiSchema.Structure)) {
      throw new WriteException("No structure given for set under key '"
        + SchemaJavaValues.structureSchema() + "'");
    }
    return (EdiSchema.Structure)structure;
  }

  /** A copy of a map of values without its null values, or an empty map. */
  @SuppressWarnings("unchecked")
  private static Map<String,Object> copy(Object values) {
    Map<String,Object> map = new HashMap<String,Object>();
    if (values instanceof Map) {
      for (Map.Entry<String,Object> entry : ((Map<String,Object>)values).entrySet()) {
        if (entry.getValue() != null) {
          map.put(entry.getKey(), entry.getValue());
        }
      }
    }
    return map;
  }

  private static String text(Object value) {
    return (value == null) ? null : value.toString();
  }
} // end of class X12SchemaWriter
