/*
 * Issues a SELECT for the base query's stored cookies whose creation time is no later than the
 * given time, and keeps the number of rows consumed so getRowCount can report it after the query
 * has run.
 */
package com.ralreza.server.security.access;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Counts the stored session cookies a {@link CookieQuery} names that were created by a given
 * time.
 */
public final class SessionExistsQuery extends SessionQuery
{
	private final long now;

	private int rowCount;

	SessionExistsQuery( CookieQuery base, long now )
	{
		super( base );
		this.now = now;
	}

	@Override
	public String getSql()
	{
		return "SELECT cookie FROM " + tableName() + " WHERE " + keyClause() + " AND creationTime <= ?";
	}

	@Override
	public void bindParameters( PreparedStatement statement ) throws SQLException
	{
		// bindKey fills the key clause from index 1 and returns the next free index, which takes
		// the time bound.
		final int next = bindKey( statement, 1 );
		statement.setTimestamp( next, new Timestamp( now ) );
	}

	@Override
	public int consumeRows( ResultSet resultSet ) throws SQLException
	{
		rowCount = super.consumeRows( resultSet );
		return rowCount;
	}

	/**
	 * @return the number of cookies found
	 */
	public int getRowCount()
	{
		return rowCount;
	}
}
