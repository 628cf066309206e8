package com.ralreza.util;

import com.ralreza.server.database.ConnectionPool;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.crypto.provider.SslContextHolder;
import com.ralreza.util.sql.SqlBuilder;
import com.ralreza.util.sql.SqlParam;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Properties;

/**
 * This static class contains a variety of utility methods used by database classes and tools.
 */
public final class DatabaseUtils {
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
    public static final int DEFAULT_TIMEOUT_SECONDS = 15;
    private static final int QUERY_TIMEOUT_SECONDS = 30;
    private static final int DEFAULT_FETCH_SIZE = 20;

    // ------------------------------------------------------------------------
    // Construction
    // ------------------------------------------------------------------------

    private DatabaseUtils() {
    }

    // ------------------------------------------------------------------------
    // Support Methods
    // ------------------------------------------------------------------------

    /**
     * Return a timestamp for the given time truncated at a second level
     * resolution by clearing its nanoseconds.
     */
    public static final Timestamp toTimestamp(long timestampMs) {
        // Clears everything below the second, e.g. 1234567 ms becomes 1234000 ms.
        Timestamp timestamp = new Timestamp(timestampMs);
        timestamp.setNanos(0);
        return timestamp;
    }

    /**
     * Same instant as toTimestamp, reached through a Calendar in the default time zone.
     */
    public static final Timestamp truncateMillis(long timestampMs) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestampMs);
        calendar.set(Calendar.MILLISECOND, 0);
        return new Timestamp(calendar.getTime().getTime());
    }

    /**
     * Opens a database connection for the given database policy.
     *
     * @param database the database to connect to
     * @return the database connection - the responsibility of the caller to close.
     * @throws SQLException if the connection cannot be opened
     */
    public static final Connection openConnection(DatabasePolicy database) throws SQLException {
        DatabasePolicy.ConnectionParameters conParams = database.getConnectionParameters();

        // DriverManager's login timeout is JVM-wide, so this also applies to every later
        // DriverManager connection.
        DriverManager.setLoginTimeout(database.getLoginTimeout());
        String url = conParams.getUrl();
        Properties props = conParams.getProperties();

        if (log.isFinerEnabled())
            log.finer("Database driver connecting to URL: " + url);

        // The holder is open only while getConnection runs and is closed afterwards, whether or
        // not the connection succeeds.
        try (SslContextHolder contextHolder = new SslContextHolder(database)) {
            return DriverManager.getConnection(url, props);
        } catch (RuntimeException e) {
            // Driver runtime errors are rewrapped so callers need only handle SQLException. An
            // OutOfMemoryError becomes a localized message without the original error as cause.
            throw new SQLException(e.getMessage(), e);
        } catch (OutOfMemoryError e) {
            throw new SQLException(ResourceBundleWrapper.LOGGING.getString("DB_MISMATCH_TYPE_SETTING"));
        } finally {
            if (log.isFinerEnabled())
                log.finer("Database driver done connecting to URL: " + url);
        }
    }

    public static final void testConnection(DatabasePolicy database) throws SQLException {
        // The connection and statement are closed even when the metadata request fails.
        try (Connection con = openConnection(database);
             Statement statement = con.createStatement()) {

            // Request meta data to verify the connection has been established
            con.getMetaData();
        }
    }

    /**
     * This sets the connection to the given auto commit mode only if that is not what the connection is currently in.
     */
    public static final void setAutoCommitIfChanged(Connection connection, boolean autoCommit) throws SQLException {
        // Skipping the call when nothing changes avoids side effects; under JDBC, changing
        // auto-commit during a transaction commits it.
        if (autoCommit != connection.getAutoCommit())
            connection.setAutoCommit(autoCommit);
    }

    /**
     * Call this from inside exception handlers to rollback transactions safely if the connection is not null. This will not
     * throw exceptions.
     */
    public static final void rollbackQuietly(Connection connection) {
        try {
            // Null is accepted. In auto-commit mode there is nothing to roll back. Errors are
            // logged, never thrown.
            if ((connection != null) && !connection.getAutoCommit())
                connection.rollback();
        } catch (SQLException ex) {
            log.warning("DBUTIL_ROLLBACK_EXCEPTION", ex);
        }
    }

    /**
     * Call this when a function has completed successfully to commit a connection if autocommit is false. This will
     * throw SQLException but will not close the connection.
     */
    public static final void commitIfNeeded(Connection connection) throws SQLException {
        // Only commits when auto-commit is off; the connection must not be null.
        if (!connection.getAutoCommit())
            connection.commit();
    }


    /**
     * retrieves a single string from the a single row result set
     *
     * @param rs - the result set containing a single column of string data
     * @return the database data read
     * @throws SQLException thrown if read error.
     */
    public static String readSingleString(ResultSet rs) throws SQLException {
        try {
            // Precondition: the result set has at least one row and a non-null first column. The
            // set is closed afterwards in every case.
            rs.next();
            return rs.getString(1).trim();
        } finally {
            if (rs != null)
                rs.close();
        }
    }

    /**
     * Binds an ordered list of object arguments to a prepared statement.
     */
    public static void bindParameters(SqlBuilder builder, PreparedStatement stmt) throws SQLException {
        List<SqlParam> params = builder.getParams();
        int i = 0;

        for (SqlParam param : params) {
            // JDBC parameter indexes start at 1, so the pre-increment binds the first param at
            // index 1, in list order.
            stmt.setObject(++i, param.getValue());
        }
    }

    /**
     * Validates the given SQL on the given database.
     */
    public static void validateSql(String sql, DatabasePolicy database) throws SQLException {
        DatabaseManager databaseManager = DatabaseManager.getInstance();

        // Don't attempt validation on the database if the policy is disabled
        // or it's a callable statement.
        if (database.isEnabled() && !sql.startsWith("{")) {
            ConnectionPool dbConnPool = databaseManager.getConnectionPool(database);
            Connection conn = null;

            try {
                // The connection is handed back to the pool in the finally block even when
                // preparing the statement fails; any SQLException from preparing or describing
                // propagates to the caller.
                conn = dbConnPool.getConnection();

                try (PreparedStatement preparedStatement = conn.prepareStatement(sql)) {
                    preparedStatement.getMetaData();
                }
            } finally {
                dbConnPool.releaseConnection(conn);
            }
        }
    }


}
