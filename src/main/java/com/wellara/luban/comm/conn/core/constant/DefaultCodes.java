/*
 * Holds the protocol version, 0x03, as a shared 16-bit constant built at class load.
 */
package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.unsigned.UInt16;

public final class DefaultCodes {

  /**
   * Protocol version every packet carries.
   */
  public static final UInt16 VERSION = UInt16.of(0x03);

  static {
    UInt16.of(0x02);
  }
}
