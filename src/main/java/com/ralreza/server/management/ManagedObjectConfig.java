/*
 * Immutable description of one operation: its name, parameter types, return type, read-only flag
 * and declared exception types. The constructor rejects an empty name and a null parameter list,
 * return type or exception collection. It copies both collections into new lists, so the caller's
 * later changes do not reach this object. Getters hand out unmodifiable views or a fresh array.
 */
package com.ralreza.server.management;

import com.ralreza.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A value object that represents the meta information of an operation on a managed object's class.
 */
public final class ManagedObjectConfig
{
	private final String name;
	private final List<Class<?>> parameters;
	private final Class<?> returnType;
	private final boolean readOnly;
	private final Collection<Class<? extends Throwable>> exceptions;

	public ManagedObjectConfig(final String name, final List<Class<?>> parameters, final Class<?> returnType,
			final boolean readOnly, final Collection<Class<? extends Throwable>> exceptions)
	{
		if (StringUtils.isEmpty((CharSequence) name))
		{
			throw new IllegalArgumentException("name cannot be empty");
		}
		this.name = name;

		if (parameters == null)
		{
			throw new NullPointerException();
		}
		this.parameters = new ArrayList<>(parameters);

		if (returnType == null)
		{
			throw new NullPointerException();
		}
		this.returnType = returnType;

		this.readOnly = readOnly;

		if (exceptions == null)
		{
			throw new NullPointerException();
		}
		this.exceptions = new ArrayList<>(exceptions);
	}

	public final String getName()
	{
		return name;
	}

	public final List<Class<?>> getParameters()
	{
		return Collections.unmodifiableList(parameters);
	}

	public final Class<?>[] getParameterArray()
	{
		return parameters.toArray(new Class<?>[] {});
	}

	public final Class<?> getReturnType()
	{
		return returnType;
	}

	public final boolean isReadOnly()
	{
		return readOnly;
	}

	public final Collection<Class<? extends Throwable>> getExceptions()
	{
		return Collections.unmodifiableCollection(exceptions);
	}

	public final String toSignature()
	{
		// The name, then the parameter classes joined by StringUtils.join inside parentheses; the
		// return type, read-only flag and exceptions are left out, so configs differing only in
		// those share a signature.
		return (name + "(" + StringUtils.join(parameters) + ")");
	}

	@Override
	public final String toString()
	{
		return toSignature();
	}

}
