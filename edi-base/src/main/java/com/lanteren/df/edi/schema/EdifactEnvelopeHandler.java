package com.lanteren.df.edi.schema;

import com.lanteren.df.edi.lexical.LexicalException;

import java.util.Map;

/**
 * Decides, for the envelope segments of an EDIFACT interchange being read, how the parser goes on.
 * Each map holds the segment's values by component key. Any method may throw an
 * EdifactInterchangeException to reject the whole interchange.
 */
public interface EdifactEnvelopeHandler {

  /**
   * Handles the interchange header.
   * @return the EdifactParserConfig for the interchange's messages
   * @throws LexicalException to stop the parse altogether
   */
  Object handleUnb(Map<String,Object> map) throws LexicalException;

  /**
   * Handles a group header.
   * @return the syntax error rejecting the group, or null to accept it
   */
  EdifactAcknowledgment.SyntaxError handleUng(Map<String,Object> map);

  /**
   * Handles a message header.
   * @return an EdifactStructureConfig giving the message structure, or the
   * EdifactAcknowledgment.SyntaxError rejecting the message
   */
  Object handleUnh(Map<String,Object> map);
} // end of interface EdifactEnvelopeHandler
