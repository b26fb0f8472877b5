package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.SegmentToken;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base of the interchange parsers: turns the segments of a set or message into a data map shaped
 * by its structure, and records the data errors found.
 */
public abstract class SchemaParser {

  /**
   * The seven parser flags, in the order value length, invalid character, values repeats, unknown
   * segment, segment out of order, unused segment, segment repeats: each decides whether its
   * kinds of error are fatal.
   */
  protected boolean[] failFlags = new boolean[7];

  /** Characters allowed in text values, by code, or null for any. */
  protected boolean[] characterFlags;

  /** Whether an error of this kind rejects its set or message under the current flags. */
  protected boolean isFatal(EdiError.ErrorKind kind) {
    switch (kind) {
      case TOO_SHORT:
      case TOO_LONG:
        return failFlags[0];
      case INVALID_CHARACTER:
      case INVALID_VALUE:
        return failFlags[1];
      case TOO_MANY_REPETITIONS:
      case TOO_MANY_VALUES:
      case TOO_MANY_COMPONENTS:
        return failFlags[2];
      case UNKNOWN_SEGMENT:
        return failFlags[3];
      case OUT_OF_ORDER:
        return failFlags[4];
      case UNUSED_SEGMENT:
        return failFlags[5];
      case TOO_MANY_SEGMENTS:
      case TOO_MANY_LOOPS:
        return failFlags[6];
      default:
        return true;
    }
  }

  /**
   * One level of the structure being matched: the structure itself or an occurrence of a loop,
   * with the item reached and the occurrences of each item so far. A level whose data is dropped
   * (an unused or surplus loop) takes its segments without parsing or checking them.
   */
  private static class Level {
    final List<EdiSchema.StructureComponent> items;
    final Map<String,Object> data = new LinkedHashMap<String,Object>();
    final int[] counts;
    final boolean loop;
    final boolean keep;
    int index;

    Level(List<EdiSchema.StructureComponent> items, boolean loop, boolean keep) {
      this.items = items;
      this.counts = new int[items.size()];
      this.loop = loop;
      this.keep = keep;
    }

    /** Index of the item that the tag matches from the item reached on, or -1. */
    int find(String tag) {
      // The lead segment of a loop starts the next occurrence of the loop, never repeats here.
      for (int i = loop ? Math.max(index, 1) : index; i < items.size(); i++) {
        if (items.get(i).leadTag().equals(tag)) {
          return i;
        }
      }
      return -1;
    }
  }

  /**
   * Parses the segments between a set or message header and its trailer. A segment matched to
   * the structure goes into the map under its key (a List of maps where the count is over one),
   * a loop into a map or List of maps of its own; unknown, misplaced, unused and surplus segments
   * and missing mandatory ones are recorded as errors.
   * @param firstNumber the segment number of the first segment, the header being 1
   * @param errors list that the errors found are added to
   */
  protected Map<String,Object> parseStructure(EdiSchema.Structure structure,
      List<SegmentToken> segments, int firstNumber, List<EdiError> errors) {
    LinkedList<Level> stack = new LinkedList<Level>();
    Level top = new Level(structure.items(), false, true);
    stack.push(top);
    int number = firstNumber;
    for (SegmentToken token : segments) {
      int depth = 0;
      int found = -1;
      while (depth < stack.size() && found < 0) {
        found = stack.get(depth).find(token.tag);
        if (found < 0) {
          depth++;
        }
      }
      if (found < 0) {
        EdiError.ErrorKind kind = usesTag(structure.items(), token.tag)
          ? EdiError.ErrorKind.OUT_OF_ORDER : EdiError.ErrorKind.UNKNOWN_SEGMENT;
        segmentError(kind, token.tag, number, "segment " + token.tag
          + (kind == EdiError.ErrorKind.OUT_OF_ORDER ? " out of order" : " not in structure "
          + structure.ident()), errors);
      } else {
        for (int i = 0; i < depth; i++) {
          closeLevel(stack.pop(), number, errors);
        }
        matchSegment(stack, found, token, number, errors);
      }
      number++;
    }
    while (!stack.isEmpty()) {
      closeLevel(stack.pop(), number, errors);
    }
    return top.data;
  }

  /**
   * Takes a segment matched to an item of the top level: a loop starts a new occurrence (and
   * the segment is matched again in it), a segment is parsed and stored.
   */
  private void matchSegment(LinkedList<Level> stack, int found, SegmentToken token, int number,
      List<EdiError> errors) {
    Level level = stack.peek();
    while (true) {
      missingItems(level, level.index, found, number, errors);
      level.index = found;
      level.counts[found]++;
      EdiSchema.StructureComponent item = level.items.get(found);
      boolean isLoop = item instanceof EdiSchema.LoopComponent;
      boolean keep = level.keep;
      if (keep && item.usage() == EdiSchema.Usage.UNUSED) {
        segmentError(EdiError.ErrorKind.UNUSED_SEGMENT, token.tag, number, (isLoop ? "loop "
          + item.key() : "segment " + item.key()) + " unused", errors);
        keep = false;
      } else if (keep && item.count() > 0 && level.counts[found] > item.count()) {
        segmentError(isLoop ? EdiError.ErrorKind.TOO_MANY_LOOPS
          : EdiError.ErrorKind.TOO_MANY_SEGMENTS, token.tag, number, (isLoop ? "loop "
          : "segment ") + item.key() + " repeats more than " + item.count() + " times", errors);
        keep = false;
      }
      if (!isLoop) {
        if (keep) {
          EdiSchema.Segment segment = ((EdiSchema.ReferenceComponent)item).segment();
          store(level.data, item, parseSegment(segment, token, number, errors));
        }
        return;
      }
      Level inner = new Level(((EdiSchema.LoopComponent)item).items(), true, keep);
      if (keep) {
        store(level.data, item, inner.data);
      }
      stack.push(inner);
      level = inner;
      found = 0;
    }
  }

  /** Records the mandatory items not present between two indexes of a level. */
  private void missingItems(Level level, int from, int to, int number, List<EdiError> errors) {
    if (!level.keep) {
      return;
    }
    for (int i = from; i < to; i++) {
      EdiSchema.StructureComponent item = level.items.get(i);
      if (level.counts[i] == 0 && item.usage() == EdiSchema.Usage.MANDATORY) {
        segmentError(EdiError.ErrorKind.MISSING_SEGMENT, item.leadTag(), number,
          "missing mandatory " + (item instanceof EdiSchema.LoopComponent ? "loop " : "segment ")
          + item.key(), errors);
      }
    }
  }

  /** Ends a level: the mandatory items after the one reached are missing. */
  private void closeLevel(Level level, int number, List<EdiError> errors) {
    missingItems(level, level.index, level.items.size(), number, errors);
  }

  /** Whether a tag is used anywhere in these items or their loops. */
  private static boolean usesTag(List<EdiSchema.StructureComponent> items, String tag) {
    for (EdiSchema.StructureComponent item : items) {
      if (item instanceof EdiSchema.LoopComponent) {
        if (usesTag(((EdiSchema.LoopComponent)item).items(), tag)) {
          return true;
        }
      } else if (item.leadTag().equals(tag)) {
        return true;
      }
    }
    return false;
  }

  /** Stores a value under a key: alone when the count is one, else added to a List. */
  @SuppressWarnings("unchecked")
  private static void store(Map<String,Object> data, EdiSchema.StructureComponent item,
      Object value) {
    if (item.count() == 1) {
      data.put(item.key(), value);
    } else {
      List<Object> list = (List<Object>)data.get(item.key());
      if (list == null) {
        list = new ArrayList<Object>();
        data.put(item.key(), list);
      }
      list.add(value);
    }
  }

  private void segmentError(EdiError.ErrorKind kind, String tag, int number, String text,
      List<EdiError> errors) {
    errors.add(new EdiError(kind, tag, number, 0, 0, 0, isFatal(kind), text));
  }

  /**
   * Parses the values of a segment into a map keyed by component key, checking length,
   * characters, repetitions and mandatory values; also used for envelope segments.
   */
  protected Map<String,Object> parseSegment(EdiSchema.Segment segment, SegmentToken token,
      int number, List<EdiError> errors) {
    Map<String,Object> map = new LinkedHashMap<String,Object>();
    List<EdiSchema.SegmentComponent> comps = segment.comps();
    List<List<List<String>>> values = token.values;
    for (int i = 0; i < comps.size(); i++) {
      EdiSchema.SegmentComponent comp = comps.get(i);
      int position = i + 1;
      boolean repeats = comp.count() != 1;
      List<List<String>> reps = (i < values.size()) ? values.get(i)
        : Collections.<List<String>>emptyList();
      List<Object> parsed = new ArrayList<Object>();
      int repetition = 0;
      int taken = 0;
      for (List<String> rep : reps) {
        repetition++;
        if (isEmpty(rep, 0)) {
          continue;
        }
        int repNumber = repeats ? repetition : 0;
        if (comp.count() != 0 && taken++ == comp.count()) {
          valueError(EdiError.ErrorKind.TOO_MANY_REPETITIONS, token, number, position, 0,
            repNumber, "too many repetitions of " + comp.key(), errors);
        }
        if (comp.count() != 0 && taken > comp.count()) {
          continue;
        }
        Object value;
        if (comp instanceof EdiSchema.CompositeComponent) {
          value = parseComposite((EdiSchema.CompositeComponent)comp, rep, token, number, position,
            repNumber, errors);
        } else {
          if (!isEmpty(rep, 1)) {
            valueError(EdiError.ErrorKind.TOO_MANY_COMPONENTS, token, number, position, 0,
              repNumber, "components given to simple element " + comp.key(), errors);
          }
          value = parseElement(((EdiSchema.ElementComponent)comp).element(), comp.key(),
            rep.get(0), token, number, position, 0, repNumber, errors);
        }
        if (value != null) {
          parsed.add(value);
        }
      }
      if (parsed.isEmpty()) {
        if (comp.usage() == EdiSchema.Usage.MANDATORY) {
          valueError(EdiError.ErrorKind.MISSING_VALUE, token, number, position, 0, 0,
            "missing mandatory value " + comp.key(), errors);
        }
      } else {
        map.put(comp.key(), repeats ? parsed : parsed.get(0));
      }
    }
    for (int i = comps.size(); i < values.size(); i++) {
      if (!isEmpty(values.get(i))) {
        valueError(EdiError.ErrorKind.TOO_MANY_VALUES, token, number, i + 1, 0, 0,
          "value at position " + (i + 1) + " not defined for segment " + segment.ident(), errors);
      }
    }
    return map;
  }

  /** Parses the components of a composite into a map, or null when none has a value. */
  private Map<String,Object> parseComposite(EdiSchema.CompositeComponent comp, List<String> rep,
      SegmentToken token, int number, int position, int repNumber, List<EdiError> errors) {
    Map<String,Object> map = new LinkedHashMap<String,Object>();
    List<EdiSchema.SegmentComponent> subs = comp.composite().comps();
    for (int j = 0; j < subs.size(); j++) {
      EdiSchema.SegmentComponent sub = subs.get(j);
      String text = (j < rep.size()) ? rep.get(j) : "";
      Object value = null;
      if (!text.isEmpty() && sub instanceof EdiSchema.ElementComponent) {
        value = parseElement(((EdiSchema.ElementComponent)sub).element(), sub.key(), text,
          token, number, position, j + 1, repNumber, errors);
      }
      if (value != null) {
        map.put(sub.key(), value);
      } else if (sub.usage() == EdiSchema.Usage.MANDATORY) {
        valueError(EdiError.ErrorKind.MISSING_VALUE, token, number, position, j + 1, repNumber,
          "missing mandatory value " + sub.key(), errors);
      }
    }
    if (!isEmpty(rep, subs.size())) {
      valueError(EdiError.ErrorKind.TOO_MANY_COMPONENTS, token, number, position,
        subs.size() + 1, repNumber, "too many components in " + comp.key(), errors);
    }
    return map.isEmpty() ? null : map;
  }

  /**
   * Parses the text of a simple element by its type, checking its length and characters. Text of
   * the string types loses its trailing spaces (padding); a number that does not parse is kept
   * as text.
   * @return the value, or null when nothing is left
   */
  private Object parseElement(EdiSchema.Element element, String key, String text,
      SegmentToken token, int number, int position, int compPosition, int repNumber,
      List<EdiError> errors) {
    EdiSchema.ElementType type = element.type();
    boolean numeric = type == EdiSchema.ElementType.NUMBER || type == EdiSchema.ElementType.REAL;
    boolean valid = !numeric || text.matches((type == EdiSchema.ElementType.NUMBER) ? "-?[0-9]+"
      : "-?([0-9]+([.,][0-9]*)?|[.,][0-9]+)([Ee]-?[0-9]+)?");
    int length = numeric ? digitCount(text) : text.length();
    if (!valid) {
      valueError(EdiError.ErrorKind.INVALID_VALUE, token, number, position, compPosition,
        repNumber, "invalid number '" + text + "' for " + key, errors);
    } else if (length < element.minLength()) {
      valueError(EdiError.ErrorKind.TOO_SHORT, token, number, position, compPosition, repNumber,
        "value of " + key + " shorter than " + element.minLength(), errors);
    } else if (length > element.maxLength()) {
      valueError(EdiError.ErrorKind.TOO_LONG, token, number, position, compPosition, repNumber,
        "value of " + key + " longer than " + element.maxLength(), errors);
    }
    if (characterFlags != null) {
      for (int i = 0; i < text.length(); i++) {
        char chr = text.charAt(i);
        if (chr >= characterFlags.length || !characterFlags[chr]) {
          valueError(EdiError.ErrorKind.INVALID_CHARACTER, token, number, position, compPosition,
            repNumber, "invalid character '" + chr + "' in value of " + key, errors);
          break;
        }
      }
    }
    if (!numeric) {
      if (type == EdiSchema.ElementType.DATE || type == EdiSchema.ElementType.TIME) {
        return text;
      }
      int end = text.length();
      while (end > 0 && text.charAt(end - 1) == ' ') {
        end--;
      }
      return (end == 0) ? null : text.substring(0, end);
    }
    if (!valid) {
      return text;
    }
    if (type == EdiSchema.ElementType.NUMBER) {
      BigInteger unscaled = new BigInteger(text);
      if (element.decimals() > 0) {
        return new BigDecimal(unscaled, element.decimals());
      }
      return (length <= 9) ? (Object)unscaled.intValue()
        : (length <= 18) ? (Object)unscaled.longValue() : new BigDecimal(unscaled);
    }
    return new BigDecimal(text.replace(',', '.'));
  }

  /** Number of digits in a text, those of an exponent left out. */
  private static int digitCount(String text) {
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      char chr = text.charAt(i);
      if (chr == 'E' || chr == 'e') {
        break;
      }
      if (chr >= '0' && chr <= '9') {
        count++;
      }
    }
    return count;
  }

  /** Whether every text from an index on is empty. */
  private static boolean isEmpty(List<String> texts, int from) {
    for (int i = from; i < texts.size(); i++) {
      if (!texts.get(i).isEmpty()) {
        return false;
      }
    }
    return true;
  }

  /** Whether every repetition of an element is empty. */
  private static boolean isEmpty(List<List<String>> reps) {
    for (List<String> rep : reps) {
      if (!isEmpty(rep, 0)) {
        return false;
      }
    }
    return true;
  }

  private void valueError(EdiError.ErrorKind kind, SegmentToken token, int number, int position,
      int compPosition, int repNumber, String text, List<EdiError> errors) {
    errors.add(new EdiError(kind, token.tag, number, position, compPosition, repNumber,
      isFatal(kind), text));
  }
} // end of class SchemaParser
