package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.unsigned.UInt8;

/**
 * Single-byte protocol state values.
 */
public final class ProtocolStates {

  public static final UInt8 STATE_CONNECTED = UInt8.of(0x00);

  public static final UInt8 STATE_DISCONNECTED = UInt8.of(0x01);
}
