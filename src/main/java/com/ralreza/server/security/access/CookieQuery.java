/*
 * Builder that names stored session cookies. Each with-method sets one field and returns this, so
 * calls chain. The build methods pass this object into a SessionQuery subclass, which reads the
 * fields through the getters when it makes and binds its statement. Apart from withRange and the
 * null check in withCookie, values are kept as given, unchecked.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.database.DatabasePolicy;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Names stored session cookies: the database, and the cookie with the policy or the shared cookie
 * it belongs to. An empty cookie value names all cookies of that policy. The build methods make
 * the statements on the named cookies.
 */
public class CookieQuery
{
	private DatabasePolicy databasePolicy;
	private boolean shareSessions;
	/**
	 * Starts as "", and withCookie maps null to "", so the field is never null.
	 */
	private String cookie = "";
	private String cookieName;
	private String cookiePath;
	private String cookieDomain;
	private String policyName;
	private String policyType;
	/**
	 * With the defaults, start 0 and count Integer.MAX_VALUE, readCookies keeps every matching
	 * row.
	 */
	private int rangeStart;
	private int rangeCount = Integer.MAX_VALUE;

	public CookieQuery withDatabasePolicy( DatabasePolicy policy )
	{
		this.databasePolicy = policy;
		return this;
	}

	public CookieQuery withShareSessions( boolean share )
	{
		this.shareSessions = share;
		return this;
	}

	public CookieQuery withCookie( String value )
	{
		this.cookie = value == null ? "" : value;
		return this;
	}

	public CookieQuery withCookieName( String name )
	{
		this.cookieName = name;
		return this;
	}

	public CookieQuery withCookiePath( String path )
	{
		this.cookiePath = path;
		return this;
	}

	public CookieQuery withCookieDomain( String domain )
	{
		this.cookieDomain = domain;
		return this;
	}

	public CookieQuery withPolicyName( String name )
	{
		this.policyName = name;
		return this;
	}

	public CookieQuery withPolicyType( String type )
	{
		this.policyType = type;
		return this;
	}

	/**
	 * Limits the cookies read to a range of the named ones.
	 *
	 * @param start the index of the first cookie
	 * @param count the most cookies read
	 */
	public CookieQuery withRange( int start, int count )
	{
		// Not checked: a negative start skips nothing, and a count of 0 keeps no records.
		this.rangeStart = start;
		this.rangeCount = count;
		return this;
	}

	public DatabasePolicy getDatabasePolicy()
	{
		return databasePolicy;
	}

	public boolean isShareSessions()
	{
		return shareSessions;
	}

	public String getCookie()
	{
		return cookie;
	}

	public String getCookieName()
	{
		return cookieName;
	}

	public String getCookiePath()
	{
		return cookiePath;
	}

	public String getCookieDomain()
	{
		return cookieDomain;
	}

	public String getPolicyName()
	{
		return policyName;
	}

	public String getPolicyType()
	{
		return policyType;
	}

	public int getRangeStart()
	{
		return rangeStart;
	}

	public int getRangeCount()
	{
		return rangeCount;
	}

	/**
	 * @return the statement that deletes the named cookies
	 */
	public CookieDeleteRequest build()
	{
		// The same delete that storeCookie runs before its insert.
		return new CookieDeleteRequest( this );
	}

	/**
	 * @return the statement that reads the named cookie
	 */
	public SessionCookieSelect buildLookup()
	{
		return new SessionCookieSelect( this );
	}

	/**
	 * @return the statement that counts the named cookies
	 */
	public SessionExistsQuery count()
	{
		// Long.MAX_VALUE as the time bound, so no cookie is left out for its creation time.
		return new SessionExistsQuery( this, Long.MAX_VALUE );
	}

	/**
	 * @param now the current time
	 * @return the statement that counts the named cookies created by now
	 */
	public SessionExistsQuery existsQuery( long now )
	{
		// Pass the current time in milliseconds; it bounds the creation time of the rows counted.
		return new SessionExistsQuery( this, now );
	}

	/**
	 * @return the statement that reads when the named cookie was last rewritten
	 */
	public SessionLongQuery updateTimeQuery()
	{
		// Reads the updateTime column of the named row.
		return new SessionLongQuery( this, "updateTime" );
	}

	/**
	 * @param saml the new SAML assertion of the session
	 * @param now the time of the change
	 * @return the statement that rewrites the SAML assertion of the named cookie
	 */
	public SessionQuery insertQuery( final byte[] saml, final long now )
	{
		// Anonymous subclass that captures saml and now for binding.
		return new SessionQuery( this )
		{
			@Override
			public String getSql()
			{
				return "UPDATE " + tableName() + " SET saml = ?, updateTime = ? WHERE " + keyClause();
			}

			@Override
			public void bindParameters( PreparedStatement statement ) throws SQLException
			{
				// The bytes are encoded to text by SessionCookieInsert.encodeCookieBytes before
				// being bound as a string.
				statement.setString( 1, SessionCookieInsert.encodeCookieBytes( saml ) );
				statement.setTimestamp( 2, new Timestamp( now ) );
				// The key's parameters start at index 3, because 1 and 2 hold saml and updateTime;
				// the order must match the placeholders in getSql.
				bindKey( statement, 3 );
			}
		};
	}
}
