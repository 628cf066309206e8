/*
 * Builds the WHERE condition for statements on the cookies table, and binds its values, taking
 * every key value from the wrapped CookieQuery. keyClause and bindKey make the same two choices:
 * whether the cookie is non-empty, and whether sessions are shared or kept per policy. So the "?"
 * marks and the bound values always agree in count and order. Subclasses put keyClause into their
 * SQL and call bindKey from the index where its marks begin.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.database.DatabaseTask;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A statement on the stored session cookies that a {@link CookieQuery} names. The cookies are
 * found by their value (when given) and, for shared sessions, by cookie name, path and domain,
 * otherwise by policy name, type and virtual directory.
 */
public abstract class SessionQuery extends DatabaseTask
{
	/**
	 * The query that supplies every key value; the getters below only read through to it.
	 */
	private final CookieQuery base;

	SessionQuery( CookieQuery base )
	{
		super( base.getDatabasePolicy() );
		this.base = base;
	}

	protected final String tableName()
	{
		return StatementRunner.qualifyName( getPolicy(), "cookies" );
	}

	/**
	 * @return the condition that selects the named cookies, with one "?" per value
	 */
	protected final String keyClause()
	{
		final StringBuilder sql = new StringBuilder();
		// This cookie test must stay the same as the one in bindKey; a null or empty cookie adds
		// no condition, so every session under the remaining key is selected.
		if ( !StringUtils.isEmpty( getCookie() ) )
		{
			sql.append( "cookie = ? AND " );
		}
		if ( isShareSessions() )
		{
			sql.append( "cookieName = ? AND cookiePath = ? AND cookieDomain " ).append( matchClause( getCookieDomain() ) );
		}
		else
		{
			sql.append( "policyName = ? AND policyType = ? AND virtualDirectory = ?" );
		}
		return sql.toString();
	}

	/**
	 * Binds the values of {@link #keyClause()}.
	 *
	 * @return the index of the next parameter
	 */
	protected final int bindKey( PreparedStatement statement, int index ) throws SQLException
	{
		// Example: with a cookie and shared sessions four values are set, so bindKey(statement, 1)
		// returns 5; with no cookie and no sharing three are set and it returns 4.
		int next = index;
		if ( !StringUtils.isEmpty( getCookie() ) )
		{
			statement.setString( next++, getCookie() );
		}
		if ( isShareSessions() )
		{
			statement.setString( next++, getCookieName() );
			statement.setString( next++, getCookiePath() );
			// A null domain is bound as the empty string, so it compares equal to rows stored with
			// an empty domain.
			statement.setString( next++, StringUtils.isEmpty( getCookieDomain() ) ? "" : getCookieDomain() );
		}
		else
		{
			statement.setString( next++, getPolicyName() );
			statement.setString( next++, getPolicyType() );
			statement.setString( next++, getCookiePath() );
		}
		return next;
	}

	/**
	 * The cookie domain is compared as it is stored; an empty domain matches the cookies stored
	 * without one.
	 *
	 * @param cookieDomain the cookie domain
	 * @return the comparison of the cookieDomain column
	 */
	protected final String matchClause( String cookieDomain )
	{
		return "= ?";
	}

	@Override
	public void bindParameters( PreparedStatement statement ) throws SQLException
	{
		// Starts at 1, so this default assumes the key condition holds the statement's first
		// marks; a subclass with marks before it must bind them itself.
		bindKey( statement, 1 );
	}

	public final boolean isShareSessions()
	{
		return base.isShareSessions();
	}

	public final String getCookie()
	{
		return base.getCookie();
	}

	public final String getCookieName()
	{
		return base.getCookieName();
	}

	public final String getCookiePath()
	{
		return base.getCookiePath();
	}

	public final String getCookieDomain()
	{
		return base.getCookieDomain();
	}

	public final String getPolicyName()
	{
		return base.getPolicyName();
	}

	public final String getPolicyType()
	{
		return base.getPolicyType();
	}

	protected final CookieQuery getBase()
	{
		return base;
	}
}
