/*
 * Wraps one float that callers can read and replace through synchronized accessors, and compares,
 * hashes and clones instances by that value.
 */
package com.ralreza.util;

public final class MutableFloat
    implements Cloneable
{
    private float value;

    public MutableFloat()
    {
        value = 0;
    }

    public MutableFloat(float value)
    {
        this.value = value;
    }

    public final synchronized float getValue()
    {
        return this.value;
    }

    public final synchronized void setValue(float value)
    {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MutableFloat) {
            // Compares with ==, so NaN never equals another instance, while 0.0f and -0.0f count
            // as equal.
            return ((MutableFloat) obj).value == this.value;
        }
        return false;
    }

    @Override
    public final int hashCode()
    {
        // Truncates toward zero, e.g. 2.7f and 2.1f both hash to 2, so equal values always share a
        // hash.
        return (int) this.value;
    }

    @Override
    public MutableFloat clone()
    {
        try {
            return (MutableFloat) super.clone();
        }
        catch (CloneNotSupportedException e) {
            return null;
        }
    }
}
