/*
 * Immutable wrapper around a long that shares one zero instance and compares by value.
 */
package com.wellara.luban.comm.conn.core.unsigned;

import com.wellara.luban.comm.conn.core.util.ConnUtils;

public final class UInt64 {
    public final long value;

    private UInt64(long value) {
        this.value = value;
    }

    private final static UInt64 ZERO = new UInt64(0L);

    public static UInt64 of(long val) {
        if (val == 0)
            return ZERO;

        // val & ~0L equals val for every long, so negative values are accepted as well.
        ConnUtils.checkArgument((val & ~0l) == val);
        return new UInt64(val);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || UInt64.class != o.getClass()) return false;

        UInt64 uInt64 = (UInt64) o;

        return value == uInt64.value;

    }

    @Override public int hashCode() {
        // Uses only the low 32 bits of value.
        return (int) value;
    }

    @Override public String toString() {
        return "UInt64{" + value + "}";
    }
}
