package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.WriteException;
import com.lanteren.df.edi.lexical.WriterBase;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Base of the interchange writers: writes the data map of a set or message in structure order.
 */
public abstract class SchemaWriter {

  /**
   * Writes the segments and loops of a set or message, header and trailer left out, in the
   * order of the structure: a Map value is one occurrence, a List value several.
   * @return the number of segments written
   */
  protected int writeStructure(WriterBase writer, EdiSchema.Structure structure,
      Map<String,Object> data) throws IOException {
    return writeItems(writer, structure.items(), data);
  }

  /** Writes the items of a structure or loop occurrence, returning the segments written. */
  @SuppressWarnings("unchecked")
  private int writeItems(WriterBase writer, List<EdiSchema.StructureComponent> items,
      Map<String,Object> data) throws IOException {
    int count = 0;
    for (EdiSchema.StructureComponent item : items) {
      Object value = data.get(item.key());
      if (value == null) {
        continue;
      }
      List<?> occurrences = (value instanceof List) ? (List<?>)value
        : Collections.singletonList(value);
      for (Object occurrence : occurrences) {
        if (!(occurrence instanceof Map)) {
          throw new WriteException("expected a Map for '" + item.key() + "'");
        }
        Map<String,Object> map = (Map<String,Object>)occurrence;
        if (item instanceof EdiSchema.LoopComponent) {
          count += writeItems(writer, ((EdiSchema.LoopComponent)item).items(), map);
        } else {
          writer.writeSegment(((EdiSchema.ReferenceComponent)item).segment(), map);
          count++;
        }
      }
    }
    return count;
  }
} // end of class SchemaWriter
