// Stand-in for the Maverick SSH library (not served): an unsigned 64-bit value as the SFTP attributes carry it.
package com.maverick.util;

/**
 * A 64-bit number that SFTP sends unsigned (sizes, offsets, times). Values above
 * {@link Long#MAX_VALUE} do not occur for files and are not supported.
 */
public class UnsignedInteger64 {

    private final long value;

    public UnsignedInteger64(final long value) {
        if (value < 0) {
            throw new NumberFormatException("Not an unsigned value: " + value);
        }
        this.value = value;
    }

    public long longValue() {
        return value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof UnsignedInteger64 && ((UnsignedInteger64) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return Long.toString(value);
    }
}
