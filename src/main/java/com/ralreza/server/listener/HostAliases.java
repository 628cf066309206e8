package com.ralreza.server.listener;

import com.ralreza.util.DeepObjects;
import com.ralreza.util.StringUtils;

import java.util.Arrays;

/**
 * Provides host and host alias storage and comparison.  The alias comparison is only performed when the original host
 * names are equal.
 */
public class HostAliases
{
	private final String host;
	/**
	 * Stays null when no aliases are given. Otherwise holds the trimmed entries, so "a, b" becomes
	 * "a" and "b".
	 */
	private String[] aliases;
	
	/**
	 * Constructs a host combination from a context definition.
	 * 
	 * @param contextDefinition the definition providing the host and the aliases
	 */
	public HostAliases(ContextDefinition contextDefinition)
	{
		this(contextDefinition.getContextName(), contextDefinition.getContextKey());
	}
	
	/**
	 * Constructs a host combination.
	 * 
	 * @param host the host of the endpoint
	 * @param aliases a comma separated list of host aliases
	 */
	public HostAliases(String host, String aliases)
	{
		this.host = host;
		if (!StringUtils.isEmpty(aliases))
		{
			this.aliases = aliases.split(",");
			for (int i=0; i < this.aliases.length; i++)
			{
				this.aliases[i] = this.aliases[i].trim();
			}
		}
	}
	
	/**
	 * Equal when the hosts match and either neither side has aliases or the two sides share at
	 * least one alias. For example, "a,b" and "b,c" are equal, but "a" and no aliases are not.
	 */
	@Override
	public final boolean equals(Object other)
	{
		if (other instanceof HostAliases)
		{
			HostAliases otherHostAliases = (HostAliases) other;
			if (DeepObjects.deepEquals(otherHostAliases.host, host))
			{
				if (aliases == null && otherHostAliases.aliases == null)
				{
					// Both have no aliases
					return true;
				}
				if (aliases == null || otherHostAliases.aliases == null)
				{
					// At least one has no aliases
					return false;
				}
				// Both have aliases, but we can't rely on order, just see if we have any overlap
				for (String alias : aliases)
				{
					for (String otherAlias : otherHostAliases.aliases)
					{
						if (alias.equals(otherAlias))
						{
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	@Override
	public final int hashCode()
	{
		// Only hash on host name
		return host.hashCode();
	}
	
	@Override
	public final String toString()
	{
		return host + (aliases == null ? "" : Arrays.toString(aliases));
	}
}
