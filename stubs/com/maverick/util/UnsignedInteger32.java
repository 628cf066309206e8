// Stand-in for the Maverick SSH library (not served): an unsigned 32-bit value as the SFTP attributes carry it.
package com.maverick.util;

/**
 * An unsigned 32-bit number (0 to 4294967295).
 */
public class UnsignedInteger32 {

    private static final long MAX = 0xFFFFFFFFL;

    private final long value;

    public UnsignedInteger32(final long value) {
        if (value < 0 || value > MAX) {
            throw new NumberFormatException("Not an unsigned 32-bit value: " + value);
        }
        this.value = value;
    }

    /**
     * @param value  the decimal text of the number
     */
    public UnsignedInteger32(final String value) {
        this(Long.parseLong(value.trim()));
    }

    public long longValue() {
        return value;
    }

    public int intValue() {
        return (int) value;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof UnsignedInteger32 && ((UnsignedInteger32) o).value == value;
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
