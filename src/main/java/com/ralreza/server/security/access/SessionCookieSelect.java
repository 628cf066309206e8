/*
 * Query that reads one stored cookie row back into a CookieRecord. getSql always matches the
 * cookie value. It then matches cookie name, path and domain when sessions are shared, or policy
 * name, type and virtual directory otherwise. consumeRows walks every row, keeps only the first
 * through readSession, and returns the total count, and getSession exposes the kept record
 * afterwards.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.database.StatementRunner;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.HexCodec;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public final class SessionCookieSelect extends SessionQuery
{
	private CookieRecord session;

	SessionCookieSelect( CookieQuery base )
	{
		super( base );
	}

	@Override
	public final String getSql()
	{
		final String tableName = StatementRunner.qualifyName( getPolicy(), "cookies" );

		StringBuilder sql = new StringBuilder();
		sql.append( "SELECT creationTime, updateTime, lastSeen, cookie, saml, clientIp , " )
			.append( "sourceId, policyName, policyType, virtualDirectory, cookiePath, cookieDomain, cookieName " )
			.append( "FROM " ).append( tableName ).append( " WHERE cookie = ? AND " );

		// The domain comparison text comes from matchClause and is appended directly after the
		// cookieDomain column.
		if ( isShareSessions() )
		{
			final String policies = matchClause( getCookieDomain() );
			sql.append( "cookieName = ? AND cookiePath = ? AND cookieDomain " ).append( policies );
		}
		else
		{
			sql.append( "policyName = ? AND policyType = ? AND virtualDirectory = ?" );
		}

		return sql.toString();
	}

	/**
	 * Null until consumeRows has seen at least one row.
	 */
	public CookieRecord getSession()
	{
		return session;
	}

	@Override
	public final int consumeRows( ResultSet rows ) throws SQLException
	{
		int counter = 0;
		CookieRecord rec;

		while ( rows.next() )
		{
			counter++;
			if ( counter == 1 )
			{
				// only the first row is kept
				rec = readSession( rows, isShareSessions() );
				this.session = rec;
			}
		}

		return counter;
	}

	/**
	 * Reads columns by position in the SELECT order, so the column list in getSql and the counter
	 * steps here must stay aligned. creationTime must not be null, while a null updateTime or
	 * lastSeen leaves that record field unset.
	 */
	public static final CookieRecord readSession( ResultSet rows, boolean sourceIdCookieName ) throws SQLException
	{
		int counter = 1;

		// read the creationTime
		Timestamp creationTime = rows.getTimestamp( counter++ );
		CookieRecord rec = new CookieRecord();
		rec.setCreationTime( creationTime.getTime() );

		// attempt to extract the updateTime
		Timestamp updateTime = rows.getTimestamp( counter++ );
		if ( updateTime != null )
		{
			rec.setUpdateTime( updateTime.getTime() );
		}

		// attempt to extract the lastSeen
		Timestamp lastSeen = rows.getTimestamp( counter++ );
		if ( lastSeen != null )
		{
			rec.setLastSeen( lastSeen.getTime() );
		}

		rec.setCookie( rows.getString( counter++ ) );

		// decode the stored SAML data
		byte[] cookieData = HexCodec.decode( Base64Codec.decode( rows.getString( counter++ ) ) );
		rec.setSaml( cookieData );

		// get client IP
		rec.setClientIp( rows.getString( counter++ ) );

		// get source id value
		rec.setSourceId( rows.getString( counter++ ) );

		// get policy name
		rec.setPolicyName( rows.getString( counter++ ) );

		rec.setPolicyType( rows.getString( counter++ ) );
		counter++; // ignore virtual directory

		// get policy path
		rec.setCookiePath( rows.getString( counter++ ) );

		// get policy domain
		rec.setCookieDomain( rows.getString( counter++ ) );

		// The flag records which lookup produced the row; cookieName, the 13th column, is read
		// only for shared sessions.
		rec.setShareSessions( sourceIdCookieName );

		if ( sourceIdCookieName )
		{
			String cookieName = rows.getString( counter );
			rec.setCookieName( cookieName );
		}

		return rec;
	}
}
