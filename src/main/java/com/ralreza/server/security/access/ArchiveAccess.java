/*
 * Keeps session cookies in a table named "cookies", qualified per database policy. storeCookie
 * resolves the policy by name and builds a CookieQuery key from the record. It deletes the row
 * under that key, then inserts the record. The other methods run SessionQuery or DatabaseTask
 * statements through StatementRunner and read back what the statement captured. storeCookie, the
 * read methods and countCookies turn an SQLException into DatabaseException. execute, deleteCookie
 * and expireSessions only log it. isEnabledFor turns it into false.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseTask;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stores, reads and deletes persistent session cookies in the "cookies" table of a database.
 */
public class ArchiveAccess
{
	/**
	 * System logger, used for the warnings of the helpers that do not throw.
	 */
	private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

	/**
	 * Columns that readCookies selects; each row is handed to SessionCookieSelect.readSession to
	 * become a record.
	 */
	private static final String COLUMNS = "creationTime, updateTime, lastSeen, cookie, saml, clientIp , "
		+ "sourceId, policyName, policyType, virtualDirectory, cookiePath, cookieDomain, cookieName";

	/**
	 * Stores a session cookie, replacing the one stored under the same cookie value.
	 *
	 * @throws DatabaseException if the database policy is unknown or the cookie cannot be written
	 */
	public void storeCookie( CookieStoreRequest request, ProcessState state ) throws DatabaseException
	{
		// The policy is looked up by name at every store, so a request naming an unknown policy
		// fails here.
		final DatabasePolicy policy = DatabaseManager.getInstance().getDatabasePolicy( request.getDatabaseName() );
		if ( policy == null )
		{
			// The exception carries only the policy name as its message.
			throw new DatabaseException( request.getDatabaseName() );
		}
		final CookieRecord record = request.getRecord();
		// Key made from the record's identifying fields and share flag; build() turns it into the
		// delete statement for that key.
		final CookieQuery key = new CookieQuery().withDatabasePolicy( policy ).withShareSessions( record.isShareSessions() )
			.withCookie( record.getCookie() ).withCookieName( record.getCookieName() ).withCookiePath( record.getCookiePath() )
			.withCookieDomain( record.getCookieDomain() ).withPolicyName( record.getPolicyName() )
			.withPolicyType( record.getPolicyType() );
		try
		{
			// Deletes the row under the same key first, so the insert that follows replaces it
			// rather than adding beside it.
			StatementRunner.executeWithState( key.build(), state );
			StatementRunner.executeWithState( new SessionCookieInsert( policy, record ), state );
		}
		catch ( SQLException e )
		{
			// Keeps the SQL message and the cause for the caller.
			throw new DatabaseException( e.getMessage(), e );
		}
	}

	/**
	 * Deletes the named cookies; a failure is logged.
	 */
	public static void deleteCookie( CookieDeleteRequest request )
	{
		// Runs with ProcessState.DEFAULT for callers that have no state.
		deleteCookie( request, ProcessState.DEFAULT );
	}

	/**
	 * Deletes the named cookies; a failure is logged.
	 */
	public static void deleteCookie( CookieDeleteRequest request, ProcessState state )
	{
		// Goes through execute, so a failed delete is logged and never reaches the caller.
		execute( request, state );
	}

	/**
	 * Runs a statement on the stored cookies; a failure is logged.
	 */
	public static void execute( SessionQuery query, ProcessState state )
	{
		try
		{
			StatementRunner.executeWithState( query, state );
		}
		catch ( SQLException e )
		{
			// The failure is swallowed after logging; the caller cannot tell the statement did not
			// run.
			LOG.warning( "COOKIE_DATA_DATABASE_STORE_FAILED", e );
		}
	}

	/**
	 * @return the named cookie; null when it is not stored
	 * @throws DatabaseException if the database cannot be read
	 */
	public static CookieRecord readCookie( SessionCookieSelect select, ProcessState state ) throws DatabaseException
	{
		try
		{
			// The select captures the row while it runs; the result is read from it afterwards.
			StatementRunner.executeWithState( select, state );
		}
		catch ( SQLException e )
		{
			throw new DatabaseException( e.getMessage(), e );
		}
		// The session the select captured during the run above.
		return select.getSession();
	}

	/**
	 * @return the named cookies within the query's range
	 * @throws DatabaseException if the database cannot be read
	 */
	public static List<CookieRecord> readCookies( final CookieQuery query ) throws DatabaseException
	{
		// Filled by the anonymous query below while its rows are consumed.
		final List<CookieRecord> records = new ArrayList<>();
		final SessionQuery select = new SessionQuery( query )
		{
			@Override
			public String getSql()
			{
				return "SELECT " + COLUMNS + " FROM " + tableName() + " WHERE " + keyClause();
			}

			@Override
			public int consumeRows( ResultSet rows ) throws SQLException
			{
				int counter = 0;
				// Walks the rows, skipping the first rangeStart and stopping once rangeCount
				// records are kept; e.g. start 2, count 3 skips rows 0 and 1, keeps rows 2, 3 and
				// 4, then stops.
				while ( rows.next() && records.size() < query.getRangeCount() )
				{
					// The counter is compared before it is raised, so the row at index rangeStart
					// is the first one kept.
					if ( counter++ >= query.getRangeStart() )
					{
						records.add( SessionCookieSelect.readSession( rows, isShareSessions() ) );
					}
				}
				// Number of rows walked, the skipped ones included, not the number of records
				// kept.
				return counter;
			}
		};
		try
		{
			StatementRunner.executeWithState( select, ProcessState.DEFAULT );
		}
		catch ( SQLException e )
		{
			throw new DatabaseException( e.getMessage(), e );
		}
		return records;
	}

	/**
	 * @return the number of named cookies
	 * @throws DatabaseException if the database cannot be read
	 */
	public static int countCookies( SessionExistsQuery query ) throws DatabaseException
	{
		try
		{
			// Runs with ProcessState.DEFAULT and turns an SQLException into DatabaseException.
			return countRows( query, ProcessState.DEFAULT );
		}
		catch ( SQLException e )
		{
			throw new DatabaseException( e.getMessage(), e );
		}
	}

	/**
	 * @return the number of named cookies
	 */
	public static int countRows( SessionExistsQuery query, ProcessState state ) throws SQLException
	{
		StatementRunner.executeWithState( query, state );
		// The count the query captured while it ran.
		return query.getRowCount();
	}

	/**
	 * @return the time read by the query, in milliseconds
	 */
	public static long queryLong( SessionLongQuery query, ProcessState state ) throws SQLException
	{
		StatementRunner.executeWithState( query, state );
		// The value the query captured while it ran.
		return query.getValue();
	}

	/**
	 * Deletes the cookies not seen for longer than the timeout; a failure is logged.
	 *
	 * @param policy the database policy
	 * @param timeoutMinutes the longest session timeout, in minutes
	 */
	public static void expireSessions( final DatabasePolicy policy, final int timeoutMinutes )
	{
		// Cut-off time: e.g. with 30 minutes, rows last seen more than 1,800,000 ms before now are
		// deleted.
		final long oldest = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis( timeoutMinutes );
		try
		{
			StatementRunner.execute( new DatabaseTask( policy )
			{
				@Override
				public String getSql()
				{
					return "DELETE FROM " + StatementRunner.qualifyName( policy, "cookies" ) + " WHERE lastSeen < ?";
				}

				@Override
				public void bindParameters( PreparedStatement statement ) throws SQLException
				{
					// Binds the cut-off as a SQL timestamp for the single placeholder.
					statement.setTimestamp( 1, new Timestamp( oldest ) );
				}
			} );
		}
		catch ( SQLException e )
		{
			// The failure is logged; the expired rows stay until a later call succeeds.
			LOG.warning( "COOKIE_DATA_DATABASE_STORE_FAILED", e );
		}
	}

	/**
	 * @return whether the database of the policy has the cookie table
	 */
	public static boolean isEnabledFor( final DatabasePolicy policy )
	{
		try
		{
			StatementRunner.execute( new DatabaseTask( policy )
			{
				@Override
				public String getSql()
				{
					// WHERE 1 = 0 never matches, so the statement reads no rows; it fails only
					// when the statement cannot run, e.g. when the table or column is missing.
					return "SELECT cookie FROM " + StatementRunner.qualifyName( policy, "cookies" ) + " WHERE 1 = 0";
				}

				@Override
				public void bindParameters( PreparedStatement statement )
				{
					// no parameters
				}
			} );
			return true;
		}
		catch ( SQLException e )
		{
			// Any SQLException, a connection failure included, counts as no cookie table.
			return false;
		}
	}
}
