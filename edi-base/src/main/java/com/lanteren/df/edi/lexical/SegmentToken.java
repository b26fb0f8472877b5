package com.lanteren.df.edi.lexical;

import java.util.List;

/**
 * One segment as read: its tag and its values as text, with release characters removed. values
 * holds the elements after the tag in order; each element is a list of repetitions, and each
 * repetition a list of components (a simple element has one component). Empty text stands for an
 * empty value.
 */
public class SegmentToken {
  public final String tag;
  public final List<List<List<String>>> values;

  public SegmentToken(String tag, List<List<List<String>>> values) {
    this.tag = tag;
    this.values = values;
  }

  @Override
  public String toString() {
    return tag + values;
  }
} // end of class SegmentToken
