package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.EdifactConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * EDIFACT service definitions and map keys. The envelope segments and the CONTRL message are read
 * from the resource edifact-service.yaml beside this class. The envelope segments have one layout
 * for syntax versions 2 to 4 (syntax 4's, with each value at its loosest usage), so the keys below
 * hold for all of them. Envelope values (the Interchange, Group and MessageHeader maps) are flat:
 * the components of a composite sit beside the simple values, like UNB0201 beside UNB05.
 */
public class EdifactSchemaDefs {

  private static final Map<String,EdiSchema.Segment> SEGMENTS = new HashMap<String,EdiSchema.Segment>();
  private static final EdiSchema.Structure CONTRL;
  static {
    try {
      YamlReader reader = new YamlReader();
      InputStream is = reader.findSchema("/com/lanteren/df/edi/schema/edifact-service.yaml", new String[0]);
      EdiSchema schema;
      try {
        schema = reader.loadYaml(new InputStreamReader(is, "UTF-8"), new String[0]);
      } finally {
        is.close();
      }
      for (EdiSchema.StructureComponent comp : schema.structures().apply("ENVELOPE").items()) {
        EdiSchema.Segment segment = ((EdiSchema.ReferenceComponent)comp).segment();
        SEGMENTS.put(segment.ident(), segment);
      }
      CONTRL = schema.structures().apply("CONTRL");
    } catch (IOException e) {
      throw new IllegalStateException("Could not load the EDIFACT service definitions", e);
    }
  }

  public static EdiSchema.Segment UNBSegment() { return SEGMENTS.get("UNB"); }
  public static EdiSchema.Segment UNGSegment() { return SEGMENTS.get("UNG"); }
  public static EdiSchema.Segment UNHSegment() { return SEGMENTS.get("UNH"); }
  public static EdiSchema.Segment UNTSegment() { return SEGMENTS.get("UNT"); }
  public static EdiSchema.Segment UNESegment() { return SEGMENTS.get("UNE"); }
  public static EdiSchema.Segment UNZSegment() { return SEGMENTS.get("UNZ"); }

  /**
   * The CONTRL message of syntax version 3 (and 2), whose UNH gives version D release 3. It shares
   * its layout with the syntax 4 CONTRL: syntax 4's, which makes some syntax 3 mandatory values
   * conditional and adds the occurrence to the data element identification.
   */
  public static EdiSchema.Structure transCONTRLv3() { return CONTRL; }

  /** The CONTRL message of syntax version 4, whose UNH gives version 4 release 1. */
  public static EdiSchema.Structure transCONTRLv4() { return CONTRL; }

  /** The CONTRL message for a syntax version. */
  public static EdiSchema.Structure contrlMsg(EdifactConstants.SyntaxVersion version) {
    return (version == EdifactConstants.SyntaxVersion.VERSION4) ? transCONTRLv4() : transCONTRLv3();
  }

  /** Messages of an interchange: { version and release ("D96A") : { message type : [ message ] } }. */
  public static String messagesMap() { return "Messages"; }
  /** Message header (UNH) values in a message map. */
  public static String msgHeadKey() { return "MessageHeader"; }

  public static String interHeadSyntaxIdentKey() { return "UNB0101"; }
  public static String interHeadSyntaxVersionKey() { return "UNB0102"; }
  public static String interHeadSenderIdentKey() { return "UNB0201"; }
  public static String interHeadSenderQualKey() { return "UNB0202"; }
  public static String interHeadRecipientIdentKey() { return "UNB0301"; }
  public static String interHeadRecipientQualKey() { return "UNB0302"; }
  public static String interHeadDateKey() { return "UNB0401"; }
  public static String interHeadTimeKey() { return "UNB0402"; }
  public static String interHeadReferenceKey() { return "UNB05"; }
  public static String interHeadAckreqKey() { return "UNB09"; }
  public static String interHeadTestKey() { return "UNB11"; }

  public static String groupHeadIdentKey() { return "UNG01"; }
  public static String groupHeadSenderIdentKey() { return "UNG0201"; }
  public static String groupHeadSenderQualKey() { return "UNG0202"; }
  public static String groupHeadRecipientIdentKey() { return "UNG0301"; }
  public static String groupHeadRecipientQualKey() { return "UNG0302"; }
  public static String groupHeadDateKey() { return "UNG0401"; }
  public static String groupHeadTimeKey() { return "UNG0402"; }
  public static String groupHeadReferenceKey() { return "UNG05"; }
  public static String groupHeadAgencyKey() { return "UNG06"; }
  public static String groupHeadVersionKey() { return "UNG0701"; }
  public static String groupHeadReleaseKey() { return "UNG0702"; }

  public static String msgHeadReferenceKey() { return "UNH01"; }
  public static String msgHeadMessageTypeKey() { return "UNH0201"; }
  public static String msgHeadMessageVersionKey() { return "UNH0202"; }
  public static String msgHeadMessageReleaseKey() { return "UNH0203"; }
  public static String msgHeadAgencyKey() { return "UNH0204"; }

  /** Values of a parsed segment with the components of its composites put beside the others. */
  @SuppressWarnings("unchecked")
  static Map<String,Object> flatValues(Map<String,Object> values) {
    Map<String,Object> flat = new LinkedHashMap<String,Object>();
    for (Map.Entry<String,Object> entry : values.entrySet()) {
      if (entry.getValue() instanceof Map) {
        flat.putAll((Map<String,Object>)entry.getValue());
      } else {
        flat.put(entry.getKey(), entry.getValue());
      }
    }
    return flat;
  }

  /**
   * Values of a segment as writers take them: each component of a composite (a key of tag and
   * four digits) in a Map under the composite's key.
   */
  @SuppressWarnings("unchecked")
  static Map<String,Object> nestedValues(Map<String,Object> values) {
    Map<String,Object> nested = new LinkedHashMap<String,Object>();
    for (Map.Entry<String,Object> entry : values.entrySet()) {
      if (entry.getValue() instanceof Map) {
        for (Map.Entry<String,Object> comp : ((Map<String,Object>)entry.getValue()).entrySet()) {
          putValue(nested, comp.getKey(), comp.getValue());
        }
      } else {
        putValue(nested, entry.getKey(), entry.getValue());
      }
    }
    return nested;
  }

  /**
   * Puts a value of a segment under its key, or, for a component of a composite, in the Map under
   * the composite's key. A null value is left out.
   */
  @SuppressWarnings("unchecked")
  static void putValue(Map<String,Object> values, String key, Object value) {
    if (value == null) {
      return;
    }
    if (key.length() <= 5) {
      values.put(key, value);
      return;
    }
    String compKey = key.substring(0, 5);
    Map<String,Object> comp = (Map<String,Object>)values.get(compKey);
    if (comp == null) {
      comp = new LinkedHashMap<String,Object>();
      values.put(compKey, comp);
    }
    comp.put(key, value);
  }
} // end of class EdifactSchemaDefs
