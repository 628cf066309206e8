/*
 * Stores WS-Addressing records in the WsaRecord table of a database policy and reads them back.
 * save inserts one row per record, and find reads the row for a message id and deletes it when the
 * reply is accepted or the record has expired. deleteExpired removes all rows whose expiry has
 * passed and is run by CleanupTask. Null strings and zero expiry are written as SQL NULL, and read
 * reverses the mapping. SQL failures become DatabaseExceptions in save and find, while
 * deleteExpired lets them through.
 */
package com.ralreza.server.process.wsa;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabaseObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseSession;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.DatabaseUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Keeps {@link WsaRecord}s in the "WsaRecord" table of a database policy. A record is found (and
 * taken out) when the asynchronous reply or fault for its message arrives, and expired records are
 * deleted once a day by a {@link CleanupTask}.
 */
public class WsaRecordStore implements DatabaseSession
{
    /** The table the records are kept in. */
    public static final String TABLE = "WsaRecord";

    @Override
    public void insert(DatabaseObject object, ProcessState state) throws DatabaseException
    {
        // Anything other than a WsaRecord fails here with a ClassCastException.
        save((WsaRecord) object, state);
    }

    /**
     * Writes a record.
     *
     * @param record
     *            the record.
     * @param state
     *            the state of the request.
     * @throws DatabaseException
     *             if there is no such database policy or the record cannot be written.
     */
    public void save(WsaRecord record, ProcessState state) throws DatabaseException
    {
        // The base class resolves the policy; a null result means no policy has the record's
        // reference name.
        DatabasePolicy policy = record.getDatabasePolicy();

        if (policy == null)
        {
            throw new DatabaseException("No database policy named " + record.getReferenceName());
        }

        // The table name is qualified per policy, and the column order here must match the
        // parameter indexes below.
        String sql = "INSERT INTO " + StatementRunner.qualifyName(policy, TABLE)
                + " (messageKey, replyTo, faultTo, replyKey, faultKey, created, expiry)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)";

        try
        {
            DatabaseManager.getInstance().execute(policy, connection -> {
                try (PreparedStatement statement = connection.prepareStatement(sql))
                {
                    setString(statement, 1, record.getKey());
                    setString(statement, 2, record.getReplyTo());
                    setString(statement, 3, record.getFaultTo());
                    setString(statement, 4, record.getReplyKey());
                    setString(statement, 5, record.getFaultKey());
                    statement.setTimestamp(6, DatabaseUtils.toTimestamp(record.getCreatedTime()));

                    // An expiry of 0 or less is stored as NULL, so deleteExpired never removes the
                    // row.
                    if (record.getExpiryTime() > 0)
                    {
                        statement.setTimestamp(7, DatabaseUtils.toTimestamp(record.getExpiryTime()));
                    }
                    else
                    {
                        statement.setNull(7, Types.TIMESTAMP);
                    }

                    // The row count is returned to execute; save itself ignores it.
                    return Integer.valueOf(statement.executeUpdate());
                }
            }, true, state);
        }
        catch (SQLException e)
        {
            // The SQL message is copied to the wrapper, and the original exception is kept as the
            // cause.
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Finds the record of a message whose reply or fault came back to a listener, and deletes it:
     * a reply is routed once.
     *
     * @param destination
     *            the key of the listener the reply came to.
     * @param key
     *            the message id the reply relates to.
     * @param faulted
     *            whether the reply is a fault.
     * @param policy
     *            the database policy the records are kept in.
     * @param state
     *            the state of the request.
     * @return the record, or null if there is none, or it has expired, or it was not expected on
     *         this listener.
     * @throws DatabaseException
     *             if there is no such database policy or the database cannot be read.
     */
    public static WsaRecord find(String destination, String key, boolean faulted,
            DatabasePolicy policy, ProcessState state) throws DatabaseException
    {
        if (policy == null)
        {
            throw new DatabaseException("No database policy for WS-Addressing records");
        }

        // The same qualified table name is used for both the select and the delete, so both
        // address the same rows.
        String table = StatementRunner.qualifyName(policy, TABLE);
        String select = "SELECT replyTo, faultTo, replyKey, faultKey, created, expiry FROM "
                + table + " WHERE messageKey = ?";
        String delete = "DELETE FROM " + table + " WHERE messageKey = ?";

        try
        {
            return DatabaseManager.getInstance().execute(policy, connection -> {
                // No row means no record, or one already taken by an earlier reply or deleted as
                // expired.
                WsaRecord record = read(connection, select, key);

                if (record == null)
                {
                    return null;
                }

                long now = System.currentTimeMillis();
                // A record with expiry 0 never expires; otherwise it counts as expired once the
                // expiry time is before the current time.
                boolean expired = record.getExpiryTime() > 0 && record.getExpiryTime() < now;
                // A fault uses the fault key when one is set, and otherwise the reply key.
                String expected = faulted && record.getFaultKey() != null ? record.getFaultKey()
                        : record.getReplyKey();

                // The reply is accepted when the listener matches either key, or when no key is
                // expected. Example: replyKey L1, faultKey L2. A fault on L1 is accepted, since L1
                // is the reply key. Anything on L3 returns null and leaves the row. Expired
                // records skip this check.
                if (!expired && expected != null && !expected.equals(destination)
                        && !destination.equals(record.getFaultKey())
                        && !destination.equals(record.getReplyKey()))
                {
                    // Not expected on this listener: leave it for the right one.
                    return null;
                }

                // Reached for both accepted and expired records, so each record is handed out at
                // most once and an expired one is cleared on first sight.
                try (PreparedStatement statement = connection.prepareStatement(delete))
                {
                    statement.setString(1, key);
                    statement.executeUpdate();
                }

                // The returned record refers back to the policy it was read from, by name.
                record.setDatabasePolicy(policy.getReferenceName());
                // An expired record has been deleted but is reported as not found.
                return expired ? null : record;
            }, true, state);
        }
        catch (SQLException e)
        {
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the expired records of a database policy.
     *
     * @param policy
     *            the database policy.
     * @return the number of records deleted.
     * @throws SQLException
     *             if the records cannot be deleted.
     */
    public static int deleteExpired(DatabasePolicy policy) throws SQLException
    {
        // Rows with NULL expiry, the never-expiring records, are excluded.
        String sql = "DELETE FROM " + StatementRunner.qualifyName(policy, TABLE)
                + " WHERE expiry IS NOT NULL AND expiry < ?";
        // A connection is taken straight from the policy's pool rather than through execute, so it
        // must be released by hand below.
        Connection connection = DatabaseManager.getInstance().getConnectionPool(policy).getConnection();

        try
        {
            // Auto-commit is set so that the delete takes effect without an explicit commit.
            DatabaseUtils.setAutoCommitIfChanged(connection, true);

            try (PreparedStatement statement = connection.prepareStatement(sql))
            {
                statement.setTimestamp(1, DatabaseUtils.toTimestamp(System.currentTimeMillis()));
                return statement.executeUpdate();
            }
        }
        finally
        {
            // The connection goes back to the pool even when the delete fails.
            DatabaseManager.getInstance().getConnectionPool(policy).releaseConnection(connection);
        }
    }

    /**
     * Returns null when no row has the key. Otherwise it builds a record from the first row, with
     * the key taken from the argument rather than the row.
     */
    private static WsaRecord read(Connection connection, String sql, String key) throws SQLException
    {
        try (PreparedStatement statement = connection.prepareStatement(sql))
        {
            statement.setString(1, key);

            try (ResultSet rows = statement.executeQuery())
            {
                if (!rows.next())
                {
                    return null;
                }

                WsaRecord record = new WsaRecord();
                record.setKey(key);
                record.setReplyTo(rows.getString(1));
                record.setFaultTo(rows.getString(2));
                record.setReplyKey(rows.getString(3));
                record.setFaultKey(rows.getString(4));
                java.sql.Timestamp created = rows.getTimestamp(5);
                java.sql.Timestamp expiry = rows.getTimestamp(6);
                // NULL timestamps become 0, so an absent expiry reads back as "never expires",
                // matching how save writes it.
                record.setCreatedTime(created == null ? 0L : created.getTime());
                record.setExpiryTime(expiry == null ? 0L : expiry.getTime());
                return record;
            }
        }
    }

    /**
     * Writes SQL NULL for a null string, typed as VARCHAR.
     */
    private static void setString(PreparedStatement statement, int index, String value)
            throws SQLException
    {
        if (value == null)
        {
            statement.setNull(index, Types.VARCHAR);
        }
        else
        {
            statement.setString(index, value);
        }
    }
}
