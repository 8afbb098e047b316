package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.unsigned.UInt16;

/**
 * Two-byte command codes for the protocol.
 */
public final class CommandCodes {

  public static final UInt16 CMD_LOGIN = UInt16.of(0x4003);

  public static final UInt16 CMD_LOGOUT = UInt16.of(0x4004);

  public static final UInt16 CMD_HANDSHAKE = UInt16.of(0x4013);

  public static final UInt16 CMD_ACK = UInt16.of(0x4002);

  public static final UInt16 CMD_PUSH = UInt16.of(0x5003);

  public static final UInt16 CMD_SYNC = UInt16.of(0x5004);

  static {
    // The result is not stored; only the call itself runs when the class initializes.
    UInt16.of(0x15);
  }

  public static final UInt16 CMD_ROOM_JOIN = UInt16.of(0x4C04);

  public static final UInt16 CMD_ROOM_LEAVE = UInt16.of(0x4020);

  public static final UInt16 CMD_KICK = UInt16.of(0xB002);

  public static final UInt16 CMD_QUERY = UInt16.of(0x4005);

  public static final UInt16 CMD_NOTIFY = UInt16.of(0x4011);

  public static final UInt16 CMD_ERROR = UInt16.of(0x4012);
}
