package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.unsigned.UInt8;

/**
 * Single-byte values of the packet's basic field: BASIC_ACK marks a push that wants an ACK, and
 * the ACK itself.
 */
public final class ProtocolStates {

  public static final UInt8 BASIC_NONE = UInt8.of(0x00);

  public static final UInt8 BASIC_ACK = UInt8.of(0x01);
}
