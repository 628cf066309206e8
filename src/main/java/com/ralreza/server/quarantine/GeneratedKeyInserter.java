/*
 * Writes quarantined messages to a Quarantine table and returns the keys the database generates.
 * The instance insert turns a QuarantineCommand into a nine-parameter INSERT. It runs the
 * statement through DatabaseManager with the command's database policy, and the static insert
 * executes it on the connection handed in. enqueue lets callers hand commands off without waiting:
 * a single daemon thread, started on first use, takes them from a FIFO queue and calls the
 * instance insert for each one, logging any failure.
 */
package com.ralreza.server.quarantine;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabaseObject;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseSession;
import com.ralreza.server.database.StatementRunner;
import com.ralreza.server.idp.IdpEntry;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.DatabaseUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes quarantined messages ({@link QuarantineCommand}) to the "Quarantine" table of their
 * database, and runs inserts that return the generated key of the new row. Commands queued with
 * {@link #enqueue} are written one after the other by a background thread (the journal), in the
 * order they came.
 */
public class GeneratedKeyInserter extends StatementRunner implements DatabaseSession
{
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private static final String TABLE = "Quarantine";

    /**
     * Names the generated column the driver is asked to return after an insert.
     */
    private static final String[] KEY_COLUMNS = { "id" };

    /**
     * Each entry is a two-element array, the command and then the state of its request, in the
     * form drain expects.
     */
    private final BlockingQueue<Object[]> journal = new LinkedBlockingQueue<>();

    /**
     * Created lazily by the first enqueue and never cleared, so one inserter starts at most one
     * journal thread.
     */
    private Thread journalThread;

    /**
     * Runs an insert and returns the generated key of the new row.
     *
     * @param connection
     *            the connection.
     * @param values
     *            the values of the parameters, in order; byte arrays are bound as bytes, nulls as
     *            SQL NULL of no given type (the column decides).
     * @param sql
     *            the insert.
     * @param keyColumns
     *            the columns of the generated key.
     * @return the generated key.
     * @throws SQLException
     *             if the insert fails or gives no key.
     */
    public static long insert(Connection connection, Object[] values, String sql, String[] keyColumns) throws SQLException
    {
        // Passing keyColumns asks the driver to make the named columns readable from
        // getGeneratedKeys after the update.
        try (PreparedStatement statement = connection.prepareStatement(sql, keyColumns))
        {
            int index = 0;
            // JDBC parameters are 1-based, so the index is incremented before binding. The array
            // must hold one value per placeholder, in order.
            for (Object value : values)
            {
                index++;
                if (value == null)
                {
                    statement.setNull(index, Types.NULL);
                }
                else if (value instanceof byte[])
                {
                    statement.setBytes(index, (byte[]) value);
                }
                else
                {
                    statement.setObject(index, value);
                }
            }
            statement.executeUpdate();
            try (ResultSet keys = statement.getGeneratedKeys())
            {
                // Only the first key column of the first row is read. An insert that yields no row
                // raises SQLException rather than returning a made-up key.
                if (!keys.next())
                {
                    throw new SQLException("No generated key for: " + sql);
                }
                return keys.getLong(1);
            }
        }
    }

    /**
     * Writes a quarantined message to its database.
     *
     * @param object
     *            the {@link QuarantineCommand}.
     * @param state
     *            the state of the request.
     * @throws DatabaseException
     *             if the message cannot be written.
     */
    @Override
    public void insert(DatabaseObject object, ProcessState state) throws DatabaseException
    {
        // Any object other than a QuarantineCommand fails here with ClassCastException.
        final QuarantineCommand command = (QuarantineCommand) object;
        final DatabasePolicy policy = command.getDatabasePolicy();
        // Without a policy there is no database to write to, so the command's reference name is
        // reported as the missing policy name.
        if (policy == null)
        {
            throw new DatabaseException("No database policy named " + command.getReferenceName());
        }
        final String sql = "INSERT INTO " + qualifyName(policy, TABLE)
                + " (created, node, username, clientHost, statusCode, identityProviders, secondaryProviders, request, response)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The values follow the column list one to one. created is the time of writing, not of the
        // request, so entries written later by the journal carry the later time.
        final Object[] values = { DatabaseUtils.toTimestamp(System.currentTimeMillis()), command.getNodeName(), command.getUsername(),
                command.getClientHost(), Integer.valueOf(command.getStatusCode()), ruleNames(command.getIdentityProviders()),
                ruleNames(command.getSecondaryProviders()), command.getRequestBytes(), command.getResponseBytes() };
        try
        {
            DatabaseManager.getInstance().execute(policy, connection -> insert(connection, values, sql, KEY_COLUMNS), true, state);
        }
        catch (SQLException e)
        {
            // SQL failures are rethrown as DatabaseException, with the original kept as the cause.
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Joins the display names of the entries' rules with commas, so two rules A and B give "A,B"
     * and an empty list gives the empty string. A command never hands in null, because its setters
     * replace null with an empty list.
     */
    private static String ruleNames(List<IdpEntry> entries)
    {
        StringBuilder names = new StringBuilder();
        for (IdpEntry entry : entries)
        {
            if (names.length() > 0)
            {
                names.append(',');
            }
            names.append(entry.getRule().getDisplayName());
        }
        return names.toString();
    }

    /**
     * Queues a command for the journal, which writes it after the ones queued before.
     *
     * @param command
     *            the command.
     * @param state
     *            the state of the request it comes from.
     */
    public synchronized void enqueue(QuarantineCommand command, ProcessState state)
    {
        // The entry is queued before the thread is checked, and the method is synchronized, so two
        // first calls cannot both start a thread.
        journal.add(new Object[] { command, state });
        if (journalThread == null)
        {
            journalThread = new Thread(this::drain, "Quarantine Journal");
            // A daemon thread does not keep the JVM alive while entries wait in the queue.
            journalThread.setDaemon(true);
            journalThread.start();
        }
    }

    private void drain()
    {
        while (true)
        {
            Object[] entry;
            try
            {
                // take blocks until an entry arrives; an interrupt ends the thread.
                entry = journal.take();
            }
            catch (InterruptedException e)
            {
                return;
            }
            try
            {
                insert((QuarantineCommand) entry[0], (ProcessState) entry[1]);
            }
            catch (DatabaseException | RuntimeException e)
            {
                LOG.warning("DATABASE_ERROR", e);
            }
        }
    }
}
