package com.ralreza.util;

/**
 * General container for a single byte, with synchronized access to the value.
 */
public final class ByteHolder implements Cloneable
{
    /**
     * Stored value for this container.
     */
    private byte value;

    /**
     * Initializes a default. Start with just a zero.
     */
    public ByteHolder()
    {
        this.value = 0;
    }

    /**
     * Wrap an incoming value.
     * @param value A new value, as a byte.
     */
    public ByteHolder(final byte value)
    {
        this.value = value;
    }

    /**
     * Returns the current value, synchronized.
     * @return byte value
     */
    public final synchronized byte getValue()
    {
        return this.value;
    }

    /**
     * Store a new wrapped value, synchronized.
     * @param val New value for the byte.
     */
    public final synchronized void setValue(final byte val)
    {
        this.value = val;
    }

    /**
     * Equality on the wrapped value.
     * @param o Comparison target.
     * @return <code>true</code> if these are the same instance, or
     * if the other is a holder with the same wrapped value; false otherwise.
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(final Object o)
    {
        boolean equ = o == this;
        if (o instanceof ByteHolder)
        {
            // Only values are compared, and null or any other type gives false.
            equ = ((ByteHolder) o).value == this.value;
        }
        return equ;
    }

    /**
     * Pass through hash code value.
     *
     *
     * @return The wrapped value.
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        // The byte is sign-extended, so (byte) 0xFF hashes to -1. Equal values give equal hashes,
        // matching equals.
        return this.value;
    }

    /**
     * Copy of this holder with the current value.
     * @return A new instance, or null if cloning fails.
     * @see java.lang.Object#clone()
     */
    @Override
    public ByteHolder clone()
    {
        try
        {
            // The copy holds the value as it stood at cloning, and later changes to either holder
            // leave the other unchanged.
            return (ByteHolder) super.clone();
        }
        catch (CloneNotSupportedException x)
        {
            // not expected, the class is Cloneable
        }
        return null;
    }
}
