/*
 * Base class for a statement together with its results. A subclass binds parameters and may read
 * rows, while the runner stores update counts and output parameters through the setters. The
 * setters turn null into an empty list or map, so the getters never return null. The SQL is either
 * fixed at construction or built by an overriding getSql; isCallable reads getSql, so it follows
 * such an override.
 */
package com.ralreza.server.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A statement run on a pooled connection of its database policy by {@link StatementRunner}: the
 * runner prepares {@link #getSql()}, lets the query bind its parameters, hands it every result set
 * and then the update counts and (for a callable statement) the output parameters, and calls
 * {@link #release()} when the statement is done.
 */
public abstract class DatabaseQuery
{
    private final DatabasePolicy policy;

    private final String sql;

    private List<Integer> updateCounts = Collections.emptyList();

    private Map<Integer, Object> outputParameters = Collections.emptyMap();

    /**
     * @param sql
     *            the statement.
     */
    protected DatabaseQuery(String sql)
    {
        // No policy is given here, so getPolicy returns null for queries built this way.
        this(null, sql);
    }

    /**
     * @param policy
     *            the database policy to run the statement on.
     * @param sql
     *            the statement; null when a subclass builds it in {@link #getSql()}.
     */
    protected DatabaseQuery(DatabasePolicy policy, String sql)
    {
        this.policy = policy;
        this.sql = sql;
    }

    /**
     * @return the database policy to run the statement on.
     */
    public DatabasePolicy getPolicy()
    {
        return policy;
    }

    public String getSql()
    {
        return sql;
    }

    /**
     * @return true if the statement is a stored procedure call.
     */
    public boolean isProcedureCall()
    {
        return false;
    }

    /**
     * @return true if the procedure call returns a value ("{? = call ...}").
     */
    public boolean hasReturnValue()
    {
        return false;
    }

    /**
     * @return true if the statement must be prepared as a CallableStatement: a procedure call, or
     *         SQL in the JDBC call escape syntax.
     */
    public boolean isCallable()
    {
        String text = getSql();
        // Any one of three signs makes the statement callable. For example, "{call p(?)}" is
        // callable by its leading brace after trimming, even while isProcedureCall is false. A
        // null SQL can be callable only through the two flags.
        return isProcedureCall() || hasReturnValue() || (text != null && text.trim().startsWith("{"));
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
     * Reads one result set of the statement. This implementation only counts the rows.
     *
     * @param resultSet
     *            the rows; closed by the runner afterwards.
     * @return the number of rows read.
     * @throws SQLException
     *             if the rows cannot be read.
     */
    public int consumeRows(ResultSet resultSet) throws SQLException
    {
        int rows = 0;
        // Each next() moves one row forward and false ends the loop, so an empty result set yields
        // 0 and the cursor is left past the last row.
        while (resultSet.next())
        {
            rows++;
        }
        return rows;
    }

    /**
     * @return the update counts of the statement, in the order it returned them.
     */
    public List<Integer> getUpdateCounts()
    {
        return updateCounts;
    }

    public void setUpdateCounts(List<Integer> updateCounts)
    {
        // Null becomes an empty list; a given list is kept as passed, not copied.
        this.updateCounts = updateCounts == null ? Collections.emptyList() : updateCounts;
    }

    /**
     * @return the output parameters of a callable statement, keyed by parameter index.
     */
    public Map<Integer, Object> getOutputParameters()
    {
        return outputParameters;
    }

    public void setOutputParameters(Map<Integer, Object> outputParameters)
    {
        // Null becomes an empty map; a given map is kept as passed, so later changes by the runner
        // stay visible.
        this.outputParameters = outputParameters == null ? Collections.emptyMap() : outputParameters;
    }

    /**
     * Called once the statement has run and its connection is back in the pool. A plain query
     * holds nothing beyond its results; a subclass that produces output from the results does it
     * here.
     */
    public void release()
    {
    }
}
