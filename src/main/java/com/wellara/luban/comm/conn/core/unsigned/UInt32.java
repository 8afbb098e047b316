/*
 * Immutable 32-bit unsigned value held in an int with the same bit pattern as the wire form. The
 * public value field is negative for anything above Integer.MAX_VALUE, while toLong gives the
 * unsigned number.
 */
package com.wellara.luban.comm.conn.core.unsigned;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;

public final class UInt32 {
    public final int value;

    private UInt32(int value) {
        this.value = value;
    }

    private final static UInt32 ZERO = new UInt32(0);

    public static UInt32 of(long val) {
        if (val == 0)
            return ZERO;

        // Passes only for 0 through 4294967295.
        ConnUtils.checkArgument((val & 0xffffffffl) == val);
        // For example, 4294967295L is stored as int -1, and toLong masks it back to 4294967295.
        return new UInt32((int) ((int) val & 0xffffffffl));
    }

    public static UInt32 read(ByteBuf in) {
        return of(in.readUnsignedInt());
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || UInt32.class != o.getClass()) return false;

        UInt32 uInt32 = (UInt32) o;

        return value == uInt32.value;

    }

    @Override public int hashCode() {
        return value;
    }

    @Override public String toString() {
        // Prints the signed field, so 0xFFFFFFFF shows as UInt32{-1}.
        return "UInt32{" + value + "}";
    }

    public long toLong() {
        return value & 0xffffffffl;
    }

    public void write(ByteBuf out) {
        out.writeInt(value);
    }
}
