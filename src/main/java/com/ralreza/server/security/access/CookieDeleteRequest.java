/*
 * Deletes every row matching the query's key from the table that SessionQuery names.
 */
package com.ralreza.server.security.access;

/**
 * Deletes the stored session cookies a {@link CookieQuery} names.
 */
public final class CookieDeleteRequest extends SessionQuery
{
	public CookieDeleteRequest( CookieQuery base )
	{
		super( base );
	}

	@Override
	public String getSql()
	{
		return "DELETE FROM " + tableName() + " WHERE " + keyClause();
	}
}
