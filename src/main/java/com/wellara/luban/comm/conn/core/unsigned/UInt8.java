/*
 * Immutable 8-bit unsigned value held in a signed byte, with 0, 1 and 2 served from a cache. toInt
 * and write give the unsigned form and the raw byte.
 */
package com.wellara.luban.comm.conn.core.unsigned;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;

public final class UInt8 {
    private final byte value;

    private UInt8(byte value) {
        this.value = value;
    }

    private static final UInt8[] CACHE = {new UInt8((byte) 0), new UInt8((byte) 1),
            new UInt8((byte) 2),};

    public static UInt8 of(int val) {
        // The cache index equals the value, so 0 through 2 share instances.
        if (val < 3 && val >= 0)
            return CACHE[val];

        // Accepts only 0 through 255.
        ConnUtils.checkArgument((val & 0xff) == val);
        // For example, 200 is stored as byte -56, and toInt masks it back to 200.
        return new UInt8((byte) (((byte) val) & 0xff));
    }

    public static UInt8 read(ByteBuf in) {
        return of(in.readUnsignedByte());
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || UInt8.class != o.getClass()) return false;

        UInt8 uInt8 = (UInt8) o;

        return value == uInt8.value;

    }

    @Override public int hashCode() {
        // hashCode and toString use the signed byte, so 200 prints as UInt8{-56}.
        return value;
    }

    @Override public String toString() {
        return "UInt8{" + value + "}";
    }


    public int toInt() {
        return value & 0xFF;
    }

    public void write(ByteBuf out) {
        // writeByte emits the stored bits, which is the unsigned value on the wire.
        out.writeByte(value);
    }
}
