/*
 * Kinds of criterion, each with a fixed id and a flag for whether it carries a numeric value: MIN,
 * MAX and MAX_RATE do, while EVENT and NEW do not.
 */
package com.ralreza.server.idp;

import com.ralreza.util.IdentifiableEnum;

@SuppressWarnings("unused")
public enum IdpCriterionType implements IdentifiableEnum<IdpCriterionType>
{
	MIN(0, true),
	MAX(1, true),
	MAX_RATE(2, true),
	EVENT(3, false),
	NEW(4, false);

	private final int _id;
	private final boolean _hasValue;

	IdpCriterionType(int id, boolean hasValue)
	{
		_id = id;
		_hasValue = hasValue;
	}

	@Override
	public final int getId()
	{
		return _id;
	}

	public boolean hasValue()
	{
		return _hasValue;
	}
}
