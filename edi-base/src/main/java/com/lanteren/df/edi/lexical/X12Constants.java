package com.lanteren.df.edi.lexical;

/**
 * X12 constants.
 */
public class X12Constants {

  /**
   * Characters allowed in X12 text: the basic set (upper case letters, digits, space and
   * !"&'()*+,-./:;?=) or the extended set, which adds lower case letters and %@[]_{}\|<>~^`#$.
   */
  public static enum CharacterRestriction {
    BASIC(""), EXTENDED("abcdefghijklmnopqrstuvwxyz%@[]_{}\\|<>~^`#$");
    private final boolean[] flags = new boolean[128];

    private CharacterRestriction(String added) {
      String basic = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 !\"&'()*+,-./:;?=";
      for (char chr : (basic + added).toCharArray()) {
        flags[chr] = true;
      }
    }

    /** Allowed characters, indexed by character code. */
    public boolean[] flags() {
      return flags;
    }
  }
} // end of class X12Constants
