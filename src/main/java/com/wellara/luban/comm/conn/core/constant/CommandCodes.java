/*
 * Holds the 16-bit command codes that mark packet types, each a UInt16 built once at class load
 * and shared as a constant.
 */
package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.unsigned.UInt16;

public final class CommandCodes {

  public static final UInt16 CMD_LOGIN = UInt16.of(0x4003);

  public static final UInt16 CMD_LOGOUT = UInt16.of(0x4004);

  public static final UInt16 CMD_HANDSHAKE = UInt16.of(0x4013);

  public static final UInt16 CMD_HEARTBEAT = UInt16.of(0x4002);

  public static final UInt16 CMD_VALIDATE = UInt16.of(0x5003);

  /**
   * The reply code is the request code plus one; CMD_PUSH_ACK and CMD_PUSH_ACK_REPLY follow the
   * same pattern at 0x4011 and 0x4012.
   */
  public static final UInt16 CMD_VALIDATE_REPLY = UInt16.of(0x5004);

  static {
    UInt16.of(0x15);
  }

  public static final UInt16 CMD_SUBSCRIBE = UInt16.of(0x4C04);

  public static final UInt16 CMD_SYNC_HISTORY = UInt16.of(0x4020);

  public static final UInt16 CMD_KICK = UInt16.of(0xB002);

  public static final UInt16 CMD_PUSH_MSG = UInt16.of(0x4005);

  public static final UInt16 CMD_PUSH_ACK = UInt16.of(0x4011);

  public static final UInt16 CMD_PUSH_ACK_REPLY = UInt16.of(0x4012);
}
