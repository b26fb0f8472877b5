package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.LexicalException;

import java.util.Map;

/**
 * Checks the envelopes of an interchange as the parser reads them. Each method gets the values of
 * its segment keyed as in the parse result. A LexicalException stops the whole parse; an
 * X12InterchangeException rejects the interchange being read.
 */
public interface X12EnvelopeHandler {

  /**
   * ISA received.
   * @return the X12ParserConfig for the interchange
   */
  Object handleIsa(Map<String,Object> values) throws LexicalException;

  /**
   * GS received.
   * @return null to accept the group, an X12Acknowledgment.GroupSyntaxError to reject it, or an
   * X12ParserConfig to accept it and parse its sets with that config
   */
  Object handleGs(Map<String,Object> values) throws LexicalException;

  /**
   * ST received.
   * @return the EdiSchema.Structure to parse the set with, or an X12Acknowledgment.SetSyntaxError
   * to reject it
   */
  Object handleSt(Map<String,Object> values) throws LexicalException;
} // end of interface X12EnvelopeHandler
