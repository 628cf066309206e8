/*
 * Database task that inserts one CookieRecord into the policy's cookies table. getSql picks the
 * column list from the record's share-sessions flag, adding cookieName only when sessions are
 * shared. bindParameters fills the placeholders in the same order, so both methods must change
 * together. The SAML bytes are stored as base64 text of their hex form.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseTask;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.HexCodec;
import com.ralreza.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SessionCookieInsert extends DatabaseTask
{
	private final CookieRecord sessionData;

	public SessionCookieInsert( DatabasePolicy database, CookieRecord session )
	{
		super( database );

		// store arguments
		sessionData = session;
	}

	@Override
	public final String getSql()
	{
		final String sql;
		final String tableName = StatementRunner.qualifyName( getPolicy(), "cookies" );
		// Shared sessions insert 12 columns and others 11; the extra one is cookieName, placed
		// after virtualDirectory.
		if ( sessionData.isShareSessions() )
		{
			sql = "insert into " + tableName + " (creationTime, lastSeen, cookie, saml, clientIp, sourceId, policyName, policyType, virtualDirectory, cookieName, cookiePath, cookieDomain) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}
		else
		{
			sql = "insert into " + tableName + " (creationTime, lastSeen, cookie, saml, clientIp, sourceId, policyName, policyType, virtualDirectory, cookiePath, cookieDomain) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		}

		return sql;
	}

	@Override
	public final void bindParameters( PreparedStatement statement ) throws SQLException
	{
		// initialize counter
		int parameterIndex = 1;

		// create wrappers
		Timestamp baseline = new Timestamp( sessionData.getCreationTime() );
		Timestamp updateTime = new Timestamp( sessionData.getLastSeen() );
		String archived = encodeCookieBytes( sessionData.getSaml() );
		// Path and domain are shortened to at most 255 and 80 characters before binding.
		String path = StringUtils.abbreviate( 255, sessionData.getCookiePath(), "" );
		String domain = StringUtils.abbreviate( 80, sessionData.getCookieDomain(), "" );

		// add each parameter's value
		statement.setTimestamp( parameterIndex++, baseline );
		statement.setTimestamp( parameterIndex++, updateTime );
		statement.setString( parameterIndex++, sessionData.getCookie() );
		statement.setString( parameterIndex++, archived );
		statement.setString( parameterIndex++, sessionData.getClientIp() );
		statement.setString( parameterIndex++, sessionData.getSourceId() );
		statement.setString( parameterIndex++, sessionData.getPolicyName() );
		statement.setString( parameterIndex++, sessionData.getPolicyType() );
		// The shortened path fills the virtualDirectory column here and the cookiePath column two
		// placeholders later.
		statement.setString( parameterIndex++, path );
		if ( sessionData.isShareSessions() )
		{
			// include the cookie name column
			String cookieName = StringUtils.abbreviate( 80, sessionData.getCookieName(), "" );
			statement.setString( parameterIndex++, cookieName );
		}
		statement.setString( parameterIndex++, path );
		statement.setString( parameterIndex, domain );
	}

	/**
	 * Hex-encodes the bytes, takes the UTF-8 bytes of that text and base64-encodes them.
	 * SessionCookieSelect.readSession undoes this with a base64 decode followed by a hex decode.
	 */
	public static String encodeCookieBytes( byte[] bytes )
	{
		return Base64Codec.encodeChunked( StringUtils.getUtf8Bytes( HexCodec.encode( bytes ) ), 0 );
	}
}
