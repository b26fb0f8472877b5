/*
 * Defines the X12 envelope segments and the string keys under which their values and the X12 data
 * maps are stored. The key accessors return fixed strings, while the segment constants are built
 * once, when the class loads, through element() and segment(). segment() numbers the elements from
 * 01 and keys each one as tag plus two-digit position, so each key accessor must match the element
 * order of its segment. The header segments are exposed publicly and the trailers only within the
 * package.
 */
package com.lanteren.df.edi.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * The X12 envelope segments (ISA, GS, ST and their trailers) and the keys of their values and of
 * the X12 data maps. A value key is the segment tag and the two-digit position, like "ISA06".
 */
public class X12SchemaDefs {

  /** The transaction sets of a read or write, keyed by "v" + version, then by set id. */
  public static String transactionsMap() { return "Transactions"; }
  /** The ST values of a set. */
  public static String setKey() { return "SetHeader"; }

  /**
   * Each key is a segment tag plus a position under segment()'s rule. For example, "ISA06" is the
   * sixth element built into ISA below, the Interchange Sender ID, so reordering the element lists
   * would change which value each key names.
   */
  public static String interSenderQualKey() { return "ISA05"; }
  public static String interSenderInfoKey() { return "ISA06"; }
  public static String interReceiverQualKey() { return "ISA07"; }
  public static String interReceiverInfoKey() { return "ISA08"; }
  public static String interControlVersionKey() { return "ISA12"; }
  public static String interControlNumberHeaderKey() { return "ISA13"; }
  public static String interAckRequestedKey() { return "ISA14"; }
  public static String interUsageIndicatorKey() { return "ISA15"; }
  public static String groupFunctionalIdentifierKey() { return "GS01"; }
  public static String groupApplicationSenderKey() { return "GS02"; }
  public static String groupApplicationReceiverKey() { return "GS03"; }
  public static String groupControlNumberHeaderKey() { return "GS06"; }
  public static String groupResponsibleAgencyKey() { return "GS07"; }
  public static String groupVersionReleaseIndustryKey() { return "GS08"; }
  public static String setIdentifierCodeKey() { return "ST01"; }
  public static String setControlNumberHeaderKey() { return "ST02"; }
  public static String setImplementationConventionKey() { return "ST03"; }

  /**
   * Short aliases that keep the element lists below to one line each.
   */
  private static final EdiSchema.ElementType AN = EdiSchema.ElementType.ALPHANUMERIC;
  private static final EdiSchema.ElementType ID = EdiSchema.ElementType.ID;
  private static final EdiSchema.ElementType DT = EdiSchema.ElementType.DATE;
  private static final EdiSchema.ElementType TM = EdiSchema.ElementType.TIME;
  private static final EdiSchema.ElementType N = EdiSchema.ElementType.NUMBER;

  /**
   * Sixteen elements, all fixed length because min equals max, keyed ISA01 to ISA16. Element I05
   * is listed twice, at positions 5 and 7, once as sender qualifier and once as receiver
   * qualifier, and its two uses get distinct keys only by position.
   */
  private static final EdiSchema.Segment ISA = segment("ISA", "Interchange Control Header",
    element("I01", "Authorization Information Qualifier", ID, 2, 2, "M"),
    element("I02", "Authorization Information", AN, 10, 10, "M"),
    element("I03", "Security Information Qualifier", ID, 2, 2, "M"),
    element("I04", "Security Information", AN, 10, 10, "M"),
    element("I05", "Interchange ID Qualifier", ID, 2, 2, "M"),
    element("I06", "Interchange Sender ID", AN, 15, 15, "M"),
    element("I05", "Interchange ID Qualifier", ID, 2, 2, "M"),
    element("I07", "Interchange Receiver ID", AN, 15, 15, "M"),
    element("I08", "Interchange Date", DT, 6, 6, "M"),
    element("I09", "Interchange Time", TM, 4, 4, "M"),
    element("I65", "Repetition Separator", AN, 1, 1, "M"),
    element("I11", "Interchange Control Version Number", ID, 5, 5, "M"),
    element("I12", "Interchange Control Number", N, 9, 9, "M"),
    element("I13", "Acknowledgment Requested", ID, 1, 1, "M"),
    element("I14", "Usage Indicator", ID, 1, 1, "M"),
    element("I15", "Component Element Separator", AN, 1, 1, "M"));

  /**
   * IEA02 reuses the ISA13 element, so the trailer's control number has the same type and length
   * as the header's.
   */
  private static final EdiSchema.Segment IEA = segment("IEA", "Interchange Control Trailer",
    element("I16", "Number of Included Functional Groups", N, 1, 5, "M"),
    element("I12", "Interchange Control Number", N, 9, 9, "M"));

  /**
   * Eight elements, so the group control number, element 28, lands at GS06 as
   * groupControlNumberHeaderKey expects, and date and time sit at GS04 and GS05.
   */
  private static final EdiSchema.Segment GS = segment("GS", "Functional Group Header",
    element("479", "Functional Identifier Code", ID, 2, 2, "M"),
    element("142", "Application Sender's Code", AN, 2, 15, "M"),
    element("124", "Application Receiver's Code", AN, 2, 15, "M"),
    element("373", "Date", DT, 8, 8, "M"),
    element("337", "Time", TM, 4, 8, "M"),
    element("28", "Group Control Number", N, 1, 9, "M"),
    element("455", "Responsible Agency Code", ID, 1, 2, "M"),
    element("480", "Version / Release / Industry Identifier Code", AN, 1, 12, "M"));

  private static final EdiSchema.Segment GE = segment("GE", "Functional Group Trailer",
    element("97", "Number of Transaction Sets Included", N, 1, 6, "M"),
    element("28", "Group Control Number", N, 1, 9, "M"));

  /**
   * ST02 is alphanumeric with a length of 4 to 9, and ST03 is the only optional envelope element
   * here.
   */
  private static final EdiSchema.Segment ST = segment("ST", "Transaction Set Header",
    element("143", "Transaction Set Identifier Code", ID, 3, 3, "M"),
    element("329", "Transaction Set Control Number", AN, 4, 9, "M"),
    element("1705", "Implementation Convention Reference", AN, 1, 35, "O"));

  /**
   * SE02 reuses element 329, the same definition as ST02.
   */
  private static final EdiSchema.Segment SE = segment("SE", "Transaction Set Trailer",
    element("96", "Number of Included Segments", N, 1, 10, "M"),
    element("329", "Transaction Set Control Number", AN, 4, 9, "M"));

  public static EdiSchema.Segment ISASegment() { return ISA; }
  public static EdiSchema.Segment GSSegment() { return GS; }
  public static EdiSchema.Segment STSegment() { return ST; }
  /**
   * The trailer segments are package-private, while the header segments above are public.
   */
  static EdiSchema.Segment IEASegment() { return IEA; }
  static EdiSchema.Segment GESegment() { return GE; }
  static EdiSchema.Segment SESegment() { return SE; }

  /** A simple element with its usage, as segment() takes it. */
  static class ElementUse {
    final EdiSchema.Element element;
    final EdiSchema.Usage usage;

    ElementUse(EdiSchema.Element element, EdiSchema.Usage usage) {
      this.element = element;
      this.usage = usage;
    }
  }

  /**
   * A simple element used once in a segment, with the usage code given (M, O, C or U). NUMBER
   * elements have no implied decimals.
   */
  static ElementUse element(String ident, String name, EdiSchema.ElementType type,
      int minLength, int maxLength, String usage) {
    // Implied decimals are fixed at 0, and the usage letter is turned into an EdiSchema.Usage
    // here.
    return new ElementUse(new EdiSchema.Element(ident, name, type, 0, minLength, maxLength),
      EdiSchema.Usage.fromCode(usage));
  }

  /**
   * Builds a segment of simple elements in position order from 01, keyed by the tag and the
   * two-digit position.
   */
  static EdiSchema.Segment segment(String tag, String name, ElementUse... elements) {
    List<EdiSchema.SegmentComponent> comps = new ArrayList<EdiSchema.SegmentComponent>();
    for (int i = 0; i < elements.length; i++) {
      int position = i + 1;
      // A zero is padded only below 10. For GS, position 6 gives "GS" + "0" + 6 = "GS06" and
      // position 8 gives "GS08", while ISA's position 16 gives "ISA16".
      String key = tag + (position < 10 ? "0" : "") + position;
      // Every element gets a count of 1, so none of the envelope elements repeats.
      comps.add(new EdiSchema.ElementComponent(elements[i].element, key, position,
        elements[i].usage, 1));
    }
    // The component list keeps the varargs order, so the order elements are passed in is their
    // position order.
    return new EdiSchema.Segment(tag, name, comps);
  }
} // end of class X12SchemaDefs
