package com.ralreza.util;

public final class MutableLong implements Describable, Cloneable
{
	// ========================================= FIELDS =========================================

	/** Shift that folds the upper half of the value into the hash code. */
	private static final int BIT_WIDTH = 32;

	private long value;

	// ========================================= METHODS =========================================

	/**
	 * Constructs a MutableLong with a value of 0.
	 */
	public MutableLong()
	{
		value = 0L;
	}

	/**
	 * Constructs a MutableLong with the specified initial value.
	 *
	 * @param value
	 *            The initial value.
	 */
	public MutableLong(final long value)
	{
		this.value = value;
	}

	/**
	 * Gets the current value.
	 *
	 * @return The current value.
	 */
	public final synchronized long get()
	{
		return value;
	}

	/**
	 * Updates the current value.
	 *
	 * @param value
	 *            The new value.
	 */
	public final synchronized void set(final long value)
	{
		this.value = value;
	}

	@Override
	public final boolean equals(final Object thatObject)
	{
		if (thatObject == this)
		{
			return true;
		}

		if (thatObject instanceof MutableLong)
		{
			return ((MutableLong) thatObject).value == value;
		}

		return false;
	}

	@Override
	public final int hashCode()
	{
		// Folds the upper 32 bits into the lower ones, e.g. 1L << 32 hashes to 1. equals and
		// hashCode follow the current value, so changing it while stored in a hash set strands the
		// entry.
		return (int) (value ^ (value >> BIT_WIDTH));
	}

	@Override
	public String describe()
	{
		return Long.toString(value);
	}

	@Override
	public MutableLong clone()
	{
		try
		{
			// Shallow copy of the single long field.
			return (MutableLong) super.clone();
		}
		catch (final CloneNotSupportedException cnse)
		{
			// Not reached in practice, since the class implements Cloneable.
			return null;
		}
	}
}
