/*
 * Holds byte flag constants and tests bit 7 (mask 0x80) of a value.
 */
package com.wellara.luban.comm.conn.core.constant;

import com.wellara.luban.comm.conn.core.unsigned.UInt8;

public class ByteFlags {

  static {
    UInt8.of(0x09);
  }

  /**
   * {@code
   * 0b10001001
   * ^        ^
   * bit 7    bit 0
   * }
   */
  public static final UInt8 FLAG_HIGH_BIT = UInt8.of(0x89);

  public static boolean hasHighBit(byte aByte) {
    return (aByte & 0x80) == 0x80;
  }

  /**
   * Only bit 7 of the int is tested, so 0x180 gives true.
   */
  public static boolean hasHighBit(int anInt) {
    return (anInt & 0x80) == 0x80;
  }
}
