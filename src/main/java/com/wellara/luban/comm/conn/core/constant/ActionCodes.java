package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.unsigned.UInt16;

/**
 * ACTION_NONE and ACTION_SUCCESS share the value 0x00 and cannot be told apart by value.
 */
public final class ActionCodes {

  public static final UInt16 ACTION_NONE = UInt16.of(0x00);

  public static final UInt16 ACTION_SUCCESS = UInt16.of(0x00);

  public static final UInt16 ACTION_SERVER_RESTART = UInt16.of(0x71);

  static {
    UInt16.of(0x72);
  }

  public static final UInt16 ACTION_RC4_KEY_EXPIRED = UInt16.of(0x73);

  public static final UInt16 ACTION_RSA_KEY_EXPIRED = UInt16.of(0x74);

  static {
    UInt16.of(0x75);
  }
}
