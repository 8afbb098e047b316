/*
 * Immutable 16-bit unsigned value that moves between Netty buffers as two bytes and between
 * Android components as a Parcelable. of checks the range and shares one zero instance, and toInt
 * returns the plain int.
 */
package com.wellara.luban.comm.conn.core.unsigned;

import android.os.Parcel;
import android.os.Parcelable;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

import io.netty.buffer.ByteBuf;

public final class UInt16 implements Parcelable {
    private final int value;

    private UInt16(int value) {
        this.value = value;
    }

    private final static UInt16 ZERO = new UInt16(0);

    public static UInt16 of(int val) {
        if (val == 0)
            return ZERO;

        // This holds only for 0 through 65535. For example, 70000 and -1 both fail.
        ConnUtils.checkArgument((val & 0xffff) == val);
        // For in-range input the short cast and mask give val back, for example 65535 becomes
        // (short) -1 and then masks to 65535.
        return new UInt16((int) ((short) (val) & 0xFFFF));
    }

    public static UInt16 read(ByteBuf in) {
        // readUnsignedShort yields 0 to 65535, so the range check always passes here.
        return of(in.readUnsignedShort());
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        // Compares exact classes, so only another UInt16 can be equal.
        if (o == null || UInt16.class != o.getClass()) return false;

        UInt16 uInt16 = (UInt16) o;

        return value == uInt16.value;

    }

    @Override public int hashCode() {
        return value;
    }

    @Override public String toString() {
        return "UInt16{0x" + Integer.toHexString(value) + "}";
    }

    @Override public int describeContents() {
        return 0;
    }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.value);
    }

    protected UInt16(Parcel in) {
        // Unparcelling sets the field directly without going through of, so a zero read here is a
        // new instance rather than ZERO. equals compares values, so the two are still equal.
        this.value = in.readInt();
    }

    public static final Parcelable.Creator<UInt16> CREATOR = new Parcelable.Creator<UInt16>() {
        @Override public UInt16 createFromParcel(Parcel source) {
            return new UInt16(source);
        }

        @Override public UInt16[] newArray(int size) {
            return new UInt16[size];
        }
    };

    public int toInt() {
        return value & 0xFFFF;
    }

    public void write(ByteBuf out) {
        // writeShort emits the low 16 bits, high byte first.
        out.writeShort(value);
    }
}
