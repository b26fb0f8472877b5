package com.lanteren.df.edi.lexical;

import java.nio.charset.Charset;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * EDIFACT constants: syntax versions, syntax identifiers (character set levels) and their
 * characters.
 */
public class EdifactConstants {

  /** Syntax version numbers of ISO 9735, as given in the UNB. */
  public static enum SyntaxVersion {
    VERSION2("2"), VERSION3("3"), VERSION4("4");
    private final String code;

    private SyntaxVersion(String code) {
      this.code = code;
    }

    /** Syntax version number as written in the UNB. */
    public String code() {
      return code;
    }

    /** Gets the version for a code such as "3", or null when there is none. */
    public static SyntaxVersion fromCode(String code) {
      for (SyntaxVersion version : values()) {
        if (version.code.equals(code)) {
          return version;
        }
      }
      return null;
    }
  }

  /**
   * A syntax identifier (character set level) such as "UNOA": its code, the Java charset of its
   * text and the characters allowed in values, by character code, or null when the charset itself
   * is the only limit.
   */
  public static class SyntaxIdentifier {
    private final String code;
    private final Charset charset;
    private final boolean[] flags;

    public SyntaxIdentifier(String code, Charset charset, boolean[] flags) {
      this.code = code;
      this.charset = charset;
      this.flags = flags;
    }

    public String code() { return code; }
    public Charset charset() { return charset; }
    public boolean[] flags() { return flags; }
  }

  /** Characters of level A: upper case letters, digits, space and .,-()/'+:=?!"%&*;<>. */
  private static final boolean[] levelACharacterSet = characterFlags("");

  /** Characters of level B: those of level A and the lower case letters. */
  public static final boolean[] levelBCharacterSet = characterFlags("abcdefghijklmnopqrstuvwxyz");

  public static final SyntaxIdentifier LEVELA = new SyntaxIdentifier("UNOA", EdiConstants.ASCII_CHARSET,
    levelACharacterSet);
  public static final SyntaxIdentifier LEVELB = new SyntaxIdentifier("UNOB", EdiConstants.ASCII_CHARSET,
    levelBCharacterSet);
  public static final SyntaxIdentifier LEVELC = new SyntaxIdentifier("UNOC", charset("ISO-8859-1"), null);
  public static final SyntaxIdentifier LEVELY = new SyntaxIdentifier("UNOY", charset("UTF-8"), null);

  /** Syntax identifiers by code, UNOA to UNOK and UNOY. */
  public static final Map<String,SyntaxIdentifier> EDIFACT_CHARSETS;
  static {
    Map<String,SyntaxIdentifier> map = new LinkedHashMap<String,SyntaxIdentifier>();
    map.put(LEVELA.code(), LEVELA);
    map.put(LEVELB.code(), LEVELB);
    map.put(LEVELC.code(), LEVELC);
    String[][] levels = { { "UNOD", "ISO-8859-2" }, { "UNOE", "ISO-8859-5" }, { "UNOF", "ISO-8859-7" },
      { "UNOG", "ISO-8859-3" }, { "UNOH", "ISO-8859-4" }, { "UNOI", "ISO-8859-6" },
      { "UNOJ", "ISO-8859-8" }, { "UNOK", "ISO-8859-9" } };
    for (String[] level : levels) {
      map.put(level[0], new SyntaxIdentifier(level[0], charset(level[1]), null));
    }
    map.put(LEVELY.code(), LEVELY);
    EDIFACT_CHARSETS = Collections.unmodifiableMap(map);
  }

  private static boolean[] characterFlags(String added) {
    boolean[] flags = new boolean[128];
    String basic = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,-()/'+:=?!\"%&*;<>";
    for (char chr : (basic + added).toCharArray()) {
      flags[chr] = true;
    }
    return flags;
  }

  /** The named charset, or null when the JVM has none by that name. */
  private static Charset charset(String name) {
    try {
      return Charset.forName(name);
    } catch (IllegalArgumentException e) {
      return null;
    }
  }
} // end of class EdifactConstants
