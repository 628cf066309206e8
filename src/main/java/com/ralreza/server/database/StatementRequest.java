/*
 * Carries one statement from its caller to a worker thread and carries the outcome back. The
 * worker calls setStatement, then setResultSet for a query, then setUpdateCount or setError, and
 * finally setCompleted. The caller may poll isCompleted and then read the results. The outcome
 * fields are volatile, so a caller on another thread sees what the worker wrote; the SQL and the
 * update flag are fixed at construction.
 */
package com.ralreza.server.database;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * One statement for the {@link DatabaseWorker}s of a database policy, queued through
 * {@link DatabaseManager#enqueue(String, StatementRequest)} or
 * {@link DatabaseManager#enqueueAndWait(String, StatementRequest)}. A subclass gives the SQL,
 * binds its parameters when the worker hands it the prepared statement and reads the rows of a
 * query. The worker records the outcome here (update count, error) and marks the request completed,
 * which wakes a caller waiting on it.
 */
public abstract class StatementRequest
{
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    private final String sql;

    private final boolean update;

    /** Asynchronous until enqueueAndWait marks it otherwise: then nobody waits for the outcome. */
    private volatile boolean asynchronous = true;

    /**
     * Meant to be set last by the worker; a caller checks it before reading the outcome fields.
     */
    private volatile boolean completed;

    private volatile Exception exception;

    /**
     * Stays -1 until setUpdateCount is called, so a query or an update that has not run reads as
     * -1.
     */
    private volatile int updateCount = -1;

    /**
     * A query: the worker runs it with executeQuery and hands the rows to {@link #readResults}.
     *
     * @param sql
     *            the statement.
     */
    protected StatementRequest(String sql)
    {
        // The one-argument form always makes a query, with update false.
        this(sql, false);
    }

    /**
     * @param sql
     *            the statement.
     * @param update
     *            true for a statement run with executeUpdate (insert, update, delete).
     */
    protected StatementRequest(String sql, boolean update)
    {
        this.sql = sql;
        this.update = update;
    }

    public String getSql()
    {
        return sql;
    }

    public boolean isUpdate()
    {
        return update;
    }

    /**
     * Binds the parameters of the statement.
     *
     * @param statement
     *            the statement prepared from {@link #getSql()}.
     * @throws SQLException
     *             if a parameter cannot be set.
     */
    public abstract void bindParameters(PreparedStatement statement) throws SQLException;

    /**
     * Reads the rows of a query.
     *
     * @param resultSet
     *            the rows; closed by the worker afterwards.
     * @throws SQLException
     *             if the rows cannot be read.
     */
    public abstract void readResults(ResultSet resultSet) throws SQLException;

    /**
     * Hands over the prepared statement and binds the parameters to it.
     *
     * @param statement
     *            the statement prepared from {@link #getSql()}.
     * @throws SQLException
     *             if a parameter cannot be set.
     */
    public void setStatement(PreparedStatement statement) throws SQLException
    {
        // Only delegates to bindParameters, so a subclass that overrides this method must bind the
        // parameters itself.
        bindParameters(statement);
    }

    /**
     * Hands over the rows of the query, which are read at once.
     *
     * @param resultSet
     *            the rows.
     * @throws SQLException
     *             if the rows cannot be read.
     */
    public void setResultSet(ResultSet resultSet) throws SQLException
    {
        // The rows are consumed within this call, so a subclass must keep what it needs before the
        // worker closes the result set.
        readResults(resultSet);
    }

    /**
     * @return the number of rows the update changed; -1 for a query or before it ran.
     */
    public int getUpdateCount()
    {
        return updateCount;
    }

    public void setUpdateCount(int updateCount)
    {
        this.updateCount = updateCount;
    }

    public boolean isAsynchronous()
    {
        return asynchronous;
    }

    public void setAsynchronous(boolean asynchronous)
    {
        this.asynchronous = asynchronous;
    }

    /**
     * @return the error of the request, or null if it succeeded or has not run.
     */
    public Exception getException()
    {
        return exception;
    }

    public void setError(Exception error)
    {
        this.exception = error;
    }

    /**
     * Reports an error at once: nobody waits for an asynchronous request, so its error is logged
     * with the statement; a waiting caller gets it from {@link #getException()}.
     *
     * @param error
     *            the error.
     */
    public void reportError(Exception error)
    {
        // reportError does not store the error; only setError does. A waiting caller therefore
        // sees the error only if setError is also called.
        if (asynchronous)
        {
            // Logged as a warning under the message key, with the SQL text and the error.
            LOG.warning("DB_FAILED_TO_EXECUTE_QUERY", sql, error);
        }
    }

    public boolean isCompleted()
    {
        return completed;
    }

    /**
     * Marks the request as handled by the worker. The worker gives back the kilobyte reserved for
     * it from the "database" memory budget when it was queued.
     *
     * @param completed
     *            true once the worker is done with the request.
     */
    public void setCompleted(boolean completed)
    {
        // Because the field is volatile, when true is written after the outcome setters, a thread
        // that then reads true also sees those earlier writes.
        this.completed = completed;
    }
}
