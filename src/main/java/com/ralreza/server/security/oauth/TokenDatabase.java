/*
 * Shared plumbing for the OAuth token DAOs. It qualifies table names for a policy, looks up a
 * policy by name, runs a unit of work on a pooled connection and builds key-based deletes. Every
 * statement goes through run, so connection release and the wrapping of SQLException into
 * DatabaseException happen in one place.
 */
package com.ralreza.server.security.oauth;

import com.ralreza.server.database.ConnectionPool;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.StatementRunner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Runs the statements of the OAuth token tables on the connection pool of a database policy.
 */
final class TokenDatabase {

    /** The table of the tokens. */
    static final String TOKENS = "oauth_tokens";

    /** The table that links refresh tokens to access tokens. */
    static final String TOKEN_INDEX = "oauth_token_index";

    /**
     * One statement on a connection.
     */
    interface Work<T> {
        /**
         * Gets a borrowed connection that run releases once this returns, so the work must not
         * keep it.
         */
        T run(Connection connection) throws SQLException;
    }

    private TokenDatabase() {
    }

    static String table(final DatabasePolicy policy, final String name) {
        return StatementRunner.qualifyName(policy, name);
    }

    static DatabasePolicy policy(final String policyName) throws DatabaseException {
        final DatabasePolicy policy = DatabaseManager.getInstance().getDatabasePolicy(policyName);
        // A name under which no policy is registered ends in an exception carrying that name,
        // never in a null policy.
        if (policy == null) {
            throw new DatabaseException("Unknown database policy: " + policyName);
        }
        return policy;
    }

    static <T> T run(final DatabasePolicy policy, final Work<T> work) throws DatabaseException {
        final ConnectionPool pool = DatabaseManager.getInstance().getConnectionPool(policy);
        try {
            final Connection connection = pool.getConnection();
            try {
                return work.run(connection);
            } finally {
                pool.releaseConnection(connection);
            }
        } catch (SQLException e) {
            // Only SQLException is wrapped; runtime exceptions from the work pass through
            // unchanged.
            throw new DatabaseException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the rows of a table whose columns equal the given values; a {@code null} value
     * leaves its column out of the condition.
     */
    static int delete(final DatabasePolicy policy, final String table, final String[] columns, final Object[] values)
            throws DatabaseException {
        final StringBuilder sql = new StringBuilder("DELETE FROM ").append(table(policy, table)).append(" WHERE 1 = 1");
        // columns and values are paired by index, so both arrays must have the same length.
        // Example: columns {a, b, c} with values {x, null, z} give WHERE 1 = 1 AND a = ? AND c =
        // ?.
        for (int i = 0; i < columns.length; i++) {
            if (values[i] != null) {
                sql.append(" AND ").append(columns[i]).append(" = ?");
            }
        }
        return run(policy, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql.toString())) {
                int index = 1;
                // Walks the values in the same order and skips the same nulls as the loop that
                // built the SQL, so in the example above x binds to placeholder 1 and z to
                // placeholder 2.
                for (final Object value : values) {
                    if (value != null) {
                        statement.setObject(index++, value);
                    }
                }
                // The count of deleted rows is returned; the DAOs ignore it.
                return statement.executeUpdate();
            }
        });
    }
}
