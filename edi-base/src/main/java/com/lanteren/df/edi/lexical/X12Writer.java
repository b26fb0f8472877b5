package com.lanteren.df.edi.lexical;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Map;

/**
 * Class to encapsulate the writing of an EDI document.  It has a few parameters that change its behavior as follows:<br>
 * <ul>
 * <li>segsep - Separator between written segments.  It actually doesn't matter for the EDI validity of the document
 *      what this is, but usually it is a newline or must be used when printing the object in a readable form.
 * </ul>
 */
public class X12Writer extends WriterBase {
  /* -----------------------------------------------------------
   * Construction
   */
  
  /**
   * Construct Writer.
   * @param os OutputStream to which to write.
   * @param encoding encoding of character data.
   * @param datasep data separator.  Always follows a segment id.
   * @param subsep subelement separator.  Separates elements within a data column
   * @param repsep repetition separator.  Separates multiple data elements within an element.
   * @param segterm Segment terminator.  Only one character wide, <i>not</i> the typical term delim.
   * @param segsep Segment separator that follows each written segment.
   * @param subst Substitution character used to replace illegal characters in a field, or zero to error.
   * @param chset character restriction applied to written text.
   */
  public X12Writer(
      OutputStream os, Charset encoding, char datasep, char subsep, int repsep,
      char segterm, String segsep, int subst, 
      X12Constants.CharacterRestriction chset)
  {
    super(os, encoding, datasep, subsep, -1, repsep, segterm, segsep, -1, subst, 
        '.', chset.flags());
  } // end of Constructor(OutputStream, Charset, char, char, int, char, String, int, CharacterRestriction)
  
  /* -----------------------------------------------------------
   * Utility Methods
   */
  
  /**
   * Writes the interchange control number for the ISA.
   * @param props Mapping of property names to values.
   * @throws IOException
   */
  private void writeInterchangeControlNumber (Map<String,Object> props) throws IOException { 
    // Both init and term call this, so the ISA13 value in props is written to the header and again
    // to the trailer. It must be present and an Integer.
    Object obj = getRequired("ISA13", props);
    if (!(obj instanceof Integer)) {
      throw new WriteException("expected Integer for property value 'ISA13'");
    }
    writeInt((Integer)obj, 9, 9);
  } // end of writeInterchangeControlNumber(Map<String,Object>)

  /**
   * Process start of interchange.
   * @param props Mapping of property names to values.
   * @throws IOException
   */
  @Override
  public void init (Map<String,Object> props) throws IOException {
    // Write ISA00
    writer.write("ISA");
    
    // Write ISA01
    writeDataSeparator();
    writeProperty("ISA01", props, "00", 2, 2);
    
    // Write ISA02
    writeProperty("ISA02", props, "", 10, 10);
    
    // Write ISA03
    writeProperty("ISA03", props, "00", 2, 2);
    
    // Write ISA04
    writeProperty("ISA04", props, "", 10, 10);
    
    // Write ISA05
    writeProperty("ISA05", props, "00", 2, 2);
    
    // Write ISA06
    writeProperty("ISA06", props, null, 15, 15);
    
    // Write ISA07
    writeProperty("ISA07", props, "00", 2, 2);
    
    // Write ISA08
    writeProperty("ISA08", props, null, 15, 15);
    
    // Write ISA09
    Calendar cal = (Calendar)props.get("ISA09");
    // With no ISA09, the current date and time are used. The same calendar also supplies the
    // default ISA10.
    if (cal == null) {
      cal = new GregorianCalendar();
    }
    writeDate(cal, 6, 6);
    
    // Write ISA10
    writeDataSeparator();
    Integer i = (Integer)props.get("ISA10");
    if (i == null) {
      // The default ISA10 is milliseconds since midnight, taken from the calendar. For example,
      // 14:30 gives ((14*60)+30)*60*1000 = 52,200,000.
      i = ((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE)) * 60 * 1000;
    }
    writeTime(i, 4, 4);
    
    // Write ISA11
    writeDataSeparator();
    // ISA12 is read before ISA11 is written because the version decides ISA11. The comparison is
    // on strings: "00401" gets 'U', while "00402" and later get the repetition separator, or 'U'
    // when none is set.
    Object obj = getRequired("ISA12", props);
    if (!(obj instanceof String)) {
      throw new WriteException("expected String value for property 'ISA12'");
    }
    if ("00402".compareTo(obj.toString()) <= 0) {
      writer.write((repetitionSeparator > 0) ? repetitionSeparator
          : 'U');
    }
    else {
      // Write ISA11 for earlier versions
      writer.write('U');
    }
    
    // Write ISA12
    writeDataSeparator();
    // ISA12 is written from the same value already checked to be a String.
    writeAlphaNumeric(obj.toString(), 5, 5);
    
    // Write ISA13
    writeDataSeparator();
    writeInterchangeControlNumber(props);
    
    // Write ISA14
    writeDataSeparator();
    writeProperty("ISA14", props, "1", 1, 1);
    
    // Write ISA15
    writeProperty("ISA15", props, "P", 1, 1);
    
    // Finish header segment
    writeComponentSeparator();
    // The component separator comes last in the ISA, directly before the terminator.
    writeSegmentTerminator();
    // The group count restarts for each interchange, and term writes it as IEA01.
    groupCount = 0;
  } // end of init(Map<String,Object>)

  /**
   * Process end of interchange.
   * @param props Mapping of property names to values.
   * @throws IOException
   */
  @Override
  public void term (Map<String,Object> props) throws IOException {
    // Write IEA00
    writer.write("IEA");
    
    // Write IEA01
    writeDataSeparator();
    // IEA01 is the number of groups counted since init.
    writeInt(groupCount, 1, 5);
    
    // Write IEA02
    writeDataSeparator();
    // IEA02 repeats ISA13, so term must get the same ISA13 value that init got.
    writeInterchangeControlNumber(props);
    
    // Finish trailer segment
    writeSegmentTerminator();
  } // end of term(Map<String,Object>)

} // end of class X12Writer
