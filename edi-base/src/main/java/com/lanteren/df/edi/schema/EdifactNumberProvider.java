package com.lanteren.df.edi.schema;

/**
 * Supplies the control references of the interchanges, groups and messages that an
 * EdifactSchemaWriter writes.
 */
public interface EdifactNumberProvider {

  /** Key standing for the sender and recipient of an interchange, handed to the other methods. */
  String contextToken(String senderId, String senderQual, String receiverId, String receiverQual);

  /** Reference of the next interchange (UNB05 and UNZ02). */
  String nextInterchange(String context);

  /** Reference of the next group (UNG05 and UNE02) between the application sender and recipient. */
  String nextGroup(String context, String senderId, String senderQual, String receiverId,
      String receiverQual);

  /** Reference of the next message (UNH01 and UNT02) of the type given. */
  String nextMessage(String context, String msgType, String msgVersion, String msgRelease,
      String agency);
} // end of interface EdifactNumberProvider
