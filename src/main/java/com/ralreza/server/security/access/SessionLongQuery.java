/*
 * Selects one named time column of the cookie the base query keys, and turns the first row's
 * timestamp into epoch milliseconds for getValue.
 */
package com.ralreza.server.security.access;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Reads a time column of the stored session cookie a {@link CookieQuery} names.
 */
public final class SessionLongQuery extends SessionQuery
{
	private final String column;

	private long value;

	SessionLongQuery( CookieQuery base, String column )
	{
		super( base );
		this.column = column;
	}

	@Override
	public String getSql()
	{
		return "SELECT " + column + " FROM " + tableName() + " WHERE " + keyClause();
	}

	@Override
	public int consumeRows( ResultSet rows ) throws SQLException
	{
		int counter = 0;
		while ( rows.next() )
		{
			counter++;
			// Only the first row sets the value, but every row is counted; with no rows the value
			// stays 0.
			if ( counter == 1 )
			{
				final Timestamp time = rows.getTimestamp( 1 );
				value = time == null ? 0L : time.getTime();
			}
		}
		return counter;
	}

	/**
	 * @return the time read, in milliseconds; 0 when the cookie or the time is not stored
	 */
	public long getValue()
	{
		return value;
	}
}
