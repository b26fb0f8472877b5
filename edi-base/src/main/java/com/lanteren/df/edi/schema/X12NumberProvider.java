package com.lanteren.df.edi.schema;

/**
 * Supplies the control numbers of the interchanges, groups and sets that a writer writes.
 */
public interface X12NumberProvider {

  /** Identifies an interchange by its sender and receiver, for the other calls. */
  String interchangeIdentifier(String senderQual, String senderId, String receiverQual,
      String receiverId);

  /** The next interchange control number (ISA13) for the interchange identified. */
  int nextInterchange(String interchange);

  /** The next group control number (GS06). */
  int nextGroup(String interchange, String senderCode, String receiverCode);

  /** The next transaction set control number (ST02). */
  String nextSet(String interchange, String senderCode, String receiverCode);
} // end of interface X12NumberProvider
