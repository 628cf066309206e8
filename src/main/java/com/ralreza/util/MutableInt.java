/*
 * Wraps an int that is read and changed through synchronized accessors, compares and hashes by
 * that value, and describes itself as the decimal value.
 */
package com.ralreza.util;

/**
 * A mutable <code>Integer</code> wrapper class.
 */
public final class MutableInt implements Describable, Cloneable {

    private int value;

    /** Creates a new instance with an initial value of zero. */
    public MutableInt() {
        this.value = 0;
    }

    /** Creates a new instance with the given initial value. */
    public MutableInt(int value) {
        this.value = value;
    }

    /** Gets the current value. */
    public final synchronized int getValue() {
        return value;
    }

    /** Changes the current value. */
    public final synchronized void setValue(int value) {
        this.value = value;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof MutableInt) {
            // Equality and hash code follow the current value, so an instance must not be changed
            // while it is a hash key or set element.
            return ((MutableInt) obj).value == value;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return value;
    }

    @Override
    public String describe() {
        return Integer.toString(value);
    }

    @Override
    public MutableInt clone() {
        try {
            // Object.clone copies the single field, which is the whole state; Cloneable is
            // implemented, so the catch does not run.
            return (MutableInt) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

}
