/*
 * Lists the supported SASL mechanisms, each with a fixed numeric id, a mechanism name string and a
 * flag saying whether a username is required. NONE has a null name, and SAS and EXTERNAL return
 * the same name, so getValue() alone cannot tell those two apart.
 */
package com.ralreza.server.listener.amqp10;

import com.ralreza.util.IdentifiableEnum;
import com.ralreza.util.resources.ResourceBundleWrapper;

/**
 * Enum of the supported SASL mechanisms.
 */
public enum SaslMechanism implements IdentifiableEnum<SaslMechanism>
{
	NONE(0, null, false),
	ANONYMOUS(1, "ANONYMOUS", false),
	PLAIN(2, "PLAIN", true),
	CRAM_MD5(3, "CRAM-MD5", true),
	EXTERNAL(4, "EXTERNAL", false),
	SAS(5, "EXTERNAL", true);

	private final int _id;
	private final String _value;
	private final boolean _requiresUsername;

	private SaslMechanism(final int id,
						  final String value,
						  final boolean requiresUsername)
	{
		_id = id;
		_value = value;
		_requiresUsername = requiresUsername;
	}

	@Override
	public int getId()
	{
		return _id;
	}

	public String getValue()
	{
		return _value;
	}

	public boolean requiresUsername()
	{
		return _requiresUsername;
	}

	@Override
	public String toString()
	{
		// The display text comes from the logging resource bundle, looked up by the mechanism id
		// rather than by its name.
		return ResourceBundleWrapper.LOGGING.getString("AMQP10_SASL_MECHANISM", _id);
	}
}
