package com.lanteren.df.edi.schema;

/**
 * An envelope handler's answer to a message header: the structure to parse the message with, and
 * optionally parser settings for this message in place of the interchange's.
 */
public class EdifactStructureConfig {
  private final EdiSchema.Structure structure;
  private final EdifactParserConfig parserConfig;

  /**
   * @param structure message structure
   * @param parserConfig settings for this message, or null for those of the interchange
   */
  public EdifactStructureConfig(EdiSchema.Structure structure, EdifactParserConfig parserConfig) {
    this.structure = structure;
    this.parserConfig = parserConfig;
  }

  public EdiSchema.Structure getStructure() {
    return structure;
  }

  /** Settings for this message, or null. */
  public EdifactParserConfig getParserConfig() {
    return parserConfig;
  }
} // end of class EdifactStructureConfig
