/*
 * Immutable holder of one statement's SQL text. Its package-private constructor leaves creation to
 * this package, and toString returns the text unchanged.
 */
package com.ralreza.server.database;

/**
 * The text of a statement prepared on a tracked connection (see {@link StatementTrackingHandler}).
 */
public final class PreparedStatementWrapper
{
    private final String sql;

    PreparedStatementWrapper(String sql)
    {
        this.sql = sql;
    }

    /**
     * @return the SQL text of the statement.
     */
    @Override
    public String toString()
    {
        return sql;
    }
}
