package com.lanteren.df.edi.schema;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.Option;
import scala.collection.JavaConversions$;

/**
 * An EDI schema: the structures (transaction sets or messages) of one EDI form and version, built
 * from segments, composites and elements.
 */
public class EdiSchema {

  /** EDI form of a schema. */
  public static enum EdiForm {
    X12("X12"), EDIFACT("EDIFACT");
    private final String text;

    private EdiForm(String text) {
      this.text = text;
    }

    public String text() {
      return text;
    }
  }

  /**
   * Gets the form for a name such as "X12" or "EDIFACT", in any case.
   */
  public static EdiForm convertEdiForm(String text) {
    for (EdiForm form : EdiForm.values()) {
      if (form.text.equalsIgnoreCase(text)) {
        return form;
      }
    }
    throw new IllegalArgumentException("Unknown EDI form " + text);
  }

  /** Usage of a component: mandatory, optional, conditional or unused. */
  public static enum Usage {
    MANDATORY("M"), OPTIONAL("O"), CONDITIONAL("C"), UNUSED("U");
    public final String code;

    private Usage(String code) {
      this.code = code;
    }

    public static Usage fromCode(String code) {
      for (Usage usage : values()) {
        if (usage.code.equalsIgnoreCase(code)) {
          return usage;
        }
      }
      throw new IllegalArgumentException("Unknown usage code " + code);
    }
  }

  /**
   * Element value types. AN, ID, A, DT and TM values are Strings; N is X12's numeric type with
   * implied decimal places (N0 gives an Integer, or a Long past nine digits, N2 a BigDecimal with
   * two places); R and EDIFACT's n are decimal numbers with an explicit decimal mark, read as
   * BigDecimals.
   */
  public static enum ElementType {
    ALPHANUMERIC, ID, ALPHA, DATE, TIME, NUMBER, REAL
  }

  /** A simple data element definition. */
  public static class Element {
    private final String ident;
    private final String name;
    private final ElementType type;
    private final int decimals;
    private final int minLength;
    private final int maxLength;

    public Element(String ident, String name, ElementType type, int decimals, int minLength, int maxLength) {
      this.ident = ident;
      this.name = name;
      this.type = type;
      this.decimals = decimals;
      this.minLength = minLength;
      this.maxLength = maxLength;
    }

    public String ident() { return ident; }
    public String name() { return name; }
    public ElementType type() { return type; }
    /** Implied decimal places of an N type element. */
    public int decimals() { return decimals; }
    public int minLength() { return minLength; }
    public int maxLength() { return maxLength; }
  }

  /** A composite data element definition: components in position order. */
  public static class Composite {
    private final String ident;
    private final String name;
    private final List<SegmentComponent> comps;

    public Composite(String ident, String name, List<SegmentComponent> comps) {
      this.ident = ident;
      this.name = name;
      this.comps = Collections.unmodifiableList(comps);
    }

    public String ident() { return ident; }
    public String name() { return name; }
    public List<SegmentComponent> comps() { return comps; }
  }

  /**
   * A value of a segment or composite at a position. The key names the value in a data map: the
   * segment tag and two-digit position, like "BEG01", with a further two digits for a component of
   * a composite, like "REF0401". A count over one makes the value a List of repetitions; a count of
   * zero means any number of repetitions.
   */
  public static abstract class SegmentComponent {
    private final String key;
    private final String name;
    private final int position;
    private final Usage usage;
    private final int count;

    protected SegmentComponent(String key, String name, int position, Usage usage, int count) {
      this.key = key;
      this.name = name;
      this.position = position;
      this.usage = usage;
      this.count = count;
    }

    public String key() { return key; }
    public String name() { return name; }
    public int position() { return position; }
    public Usage usage() { return usage; }
    public int count() { return count; }
  }

  /** A simple element used in a segment or composite. */
  public static class ElementComponent extends SegmentComponent {
    private final Element element;

    public ElementComponent(Element element, String key, int position, Usage usage, int count) {
      super(key, element.name(), position, usage, count);
      this.element = element;
    }

    public Element element() { return element; }
  }

  /** A composite used in a segment. */
  public static class CompositeComponent extends SegmentComponent {
    private final Composite composite;

    public CompositeComponent(Composite composite, String key, int position, Usage usage, int count) {
      super(key, composite.name(), position, usage, count);
      this.composite = composite;
    }

    public Composite composite() { return composite; }
  }

  /** A segment definition: tag and values in position order. */
  public static class Segment {
    private final String ident;
    private final String name;
    private final List<SegmentComponent> comps;

    public Segment(String ident, String name, List<SegmentComponent> comps) {
      this.ident = ident;
      this.name = name;
      this.comps = Collections.unmodifiableList(comps);
    }

    public String ident() { return ident; }
    public String name() { return name; }
    public List<SegmentComponent> comps() { return comps; }

    public scala.collection.Seq<SegmentComponent> components() {
      return JavaConversions$.MODULE$.asScalaBuffer(comps);
    }
  }

  /**
   * A segment or loop in a structure. The key names it in a data map: the segment tag or the loop
   * id, unless the schema gives another. A count over one makes the value a List of maps; a count
   * of zero means any number.
   */
  public static abstract class StructureComponent {
    private final String key;
    private final String position;
    private final Usage usage;
    private final int count;

    protected StructureComponent(String key, String position, Usage usage, int count) {
      this.key = key;
      this.position = position;
      this.usage = usage;
      this.count = count;
    }

    public String key() { return key; }
    public String position() { return position; }
    public Usage usage() { return usage; }
    public int count() { return count; }
    /** Tag of the segment that starts this component. */
    public abstract String leadTag();
  }

  /** A segment used in a structure or loop. */
  public static class ReferenceComponent extends StructureComponent {
    private final Segment segment;

    public ReferenceComponent(Segment segment, String key, String position, Usage usage, int count) {
      super(key, position, usage, count);
      this.segment = segment;
    }

    public Segment segment() { return segment; }

    @Override
    public String leadTag() { return segment.ident(); }
  }

  /** A loop: a repeated group of segments and loops, started by its first segment. */
  public static class LoopComponent extends StructureComponent {
    private final String ident;
    private final List<StructureComponent> items;

    public LoopComponent(String ident, String key, String position, Usage usage, int count,
        List<StructureComponent> items) {
      super(key, position, usage, count);
      this.ident = ident;
      this.items = Collections.unmodifiableList(items);
    }

    public String ident() { return ident; }
    public List<StructureComponent> items() { return items; }

    @Override
    public String leadTag() { return items.get(0).leadTag(); }
  }

  /**
   * A transaction set or message: its id, name, functional group (X12) and the segments and loops
   * between the envelope header and trailer, in order.
   */
  public static class Structure {
    private final String ident;
    private final String name;
    private final Option<String> group;
    private final List<StructureComponent> items;

    public Structure(String ident, String name, String group, List<StructureComponent> items) {
      this.ident = ident;
      this.name = name;
      this.group = Option.apply(group);
      this.items = Collections.unmodifiableList(items);
    }

    public String ident() { return ident; }
    public String name() { return name; }
    public Option<String> group() { return group; }
    public List<StructureComponent> items() { return items; }
  }

  private final EdiSchemaVersion ediVersion;
  private final Map<String, Structure> structureMap;

  public EdiSchema(EdiSchemaVersion ediVersion) {
    this(ediVersion, new LinkedHashMap<String, Structure>());
  }

  public EdiSchema(EdiSchemaVersion ediVersion, Map<String, Structure> structures) {
    this.ediVersion = ediVersion;
    this.structureMap = Collections.unmodifiableMap(new LinkedHashMap<String, Structure>(structures));
  }

  public EdiSchemaVersion ediVersion() {
    return ediVersion;
  }

  public scala.collection.Map<String, Structure> structures() {
    return JavaConversions$.MODULE$.mapAsScalaMap(structureMap);
  }

  /**
   * A schema of this version holding this schema's structures and the one given, which replaces
   * any of the same id.
   */
  public EdiSchema merge(Structure structure) {
    Map<String, Structure> map = new LinkedHashMap<String, Structure>(structureMap);
    map.put(structure.ident(), structure);
    return new EdiSchema(ediVersion, map);
  }

  /**
   * A schema of this version holding the structures of both; the other schema's win on a clash,
   * so merging a schema with itself changes nothing.
   */
  public EdiSchema merge(EdiSchema other) {
    Map<String, Structure> map = new LinkedHashMap<String, Structure>(structureMap);
    map.putAll(other.structureMap);
    return new EdiSchema(ediVersion, map);
  }
} // end of class EdiSchema
