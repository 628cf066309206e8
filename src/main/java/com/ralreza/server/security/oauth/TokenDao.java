/*
 * Stores, looks up and removes OAuth token rows in the tokens table of a database policy. Each
 * method runs one prepared statement through TokenDatabase.run, which borrows a pooled connection
 * and turns SQLException into DatabaseException. A token is keyed by reference name, token type id
 * and token value. insert resolves its policy by name from the TokenInsert, while the other
 * methods take an already resolved DatabasePolicy. Attributes travel as JSON text and are turned
 * back into a Map on read, and deleteExpired and isEnabledFor serve cleanup and a probe for the
 * table.
 */
package com.ralreza.server.security.oauth;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import org.json.JSONObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

/**
 * Reads and writes OAuth tokens in the "oauth_tokens" table of a database.
 */
public class TokenDao {

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * Column names in the order delete passes its values; TokenDatabase.delete pairs columns and
     * values by index, so this order must match the value array built there.
     */
    private static final String[] KEY_COLUMNS = {"referenceName", "tokenType", "tokenValue"};

    /**
     * Writes a token.
     *
     * @throws DatabaseException if the database cannot be written
     */
    public void insert(final TokenInsert insert, final ProcessState state) throws DatabaseException {
        // An unknown policy name fails here with DatabaseException before any SQL is built.
        final DatabasePolicy policy = TokenDatabase.policy(insert.getDatabasePolicy());
        final TokenRow row = insert.getRow();
        final String sql = "INSERT INTO " + TokenDatabase.table(policy, TokenDatabase.TOKENS)
                + " (referenceName, tokenType, tokenValue, scope, clientId, attributes, expiration)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)";
        TokenDatabase.run(policy, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, row.getReferenceName());
                // The type is stored as its numeric id, which find compares against.
                statement.setInt(2, row.getTokenType().getId());
                statement.setString(3, row.getTokenValue());
                statement.setString(4, row.getScope());
                statement.setString(5, row.getClientId());
                // Null attributes are written as SQL NULL rather than as an empty JSON object, so
                // find reads them back as null.
                statement.setString(6, row.getAttributes() == null ? null : new JSONObject(row.getAttributes()).toString());
                // The row must carry an expiration; a null one fails at getTime before the
                // statement runs.
                statement.setTimestamp(7, new Timestamp(row.getExpiration().getTime()));
                return statement.executeUpdate();
            }
        });
    }

    /**
     * @param referenceName the policy that issued the token; {@code null} for any
     * @return the token, or {@code null} if it is not stored
     * @throws DatabaseException if the database cannot be read
     */
    public static TokenRow find(final DatabasePolicy policy, final String referenceName, final OAuthTokenType tokenType,
                                final String tokenValue, final ProcessState state) throws DatabaseException {
        // The reference-name condition is added only when a name is given, and the third
        // placeholder is bound under the same test below, so the SQL text and the bound parameters
        // always agree.
        final String sql = "SELECT referenceName, scope, clientId, attributes, expiration FROM "
                + TokenDatabase.table(policy, TokenDatabase.TOKENS) + " WHERE tokenType = ? AND tokenValue = ?"
                + (referenceName == null ? "" : " AND referenceName = ?");
        return TokenDatabase.run(policy, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setInt(1, tokenType.getId());
                statement.setString(2, tokenValue);
                if (referenceName != null) {
                    statement.setString(3, referenceName);
                }
                try (ResultSet rows = statement.executeQuery()) {
                    // No match yields null; when several rows match, as can happen with a null
                    // reference name, only the first row the database returns is read.
                    if (!rows.next()) {
                        return null;
                    }
                    final TokenRow row = new TokenRow();
                    row.setReferenceName(rows.getString(1));
                    // Type and value are taken from the arguments, as they equal the matched
                    // columns and are not selected.
                    row.setTokenType(tokenType);
                    row.setTokenValue(tokenValue);
                    row.setScope(rows.getString(2));
                    row.setClientId(rows.getString(3));
                    final String attributes = rows.getString(4);
                    row.setAttributes(attributes == null ? null : new JSONObject(attributes).toMap());
                    row.setExpiration(new Date(rows.getTimestamp(5).getTime()));
                    return row;
                }
            }
        });
    }

    /**
     * Deletes a token; a failure is logged.
     *
     * @param referenceName the policy that issued the token; {@code null} for any
     */
    public static void delete(final DatabasePolicy policy, final String referenceName, final OAuthTokenType tokenType,
                              final String tokenValue, final ProcessState state) {
        try {
            // A null argument drops its column from the WHERE clause, so a null reference name
            // deletes the token under every policy; with all three null every row of the table is
            // deleted.
            TokenDatabase.delete(policy, TokenDatabase.TOKENS, KEY_COLUMNS,
                    new Object[] {referenceName, tokenType == null ? null : tokenType.getId(), tokenValue});
        } catch (DatabaseException e) {
            // The failure is only logged and not rethrown, so callers cannot tell whether a row
            // was removed.
            LOGGER.warning("OAUTH_TOKEN_DATA_FAILED_TO_DELETE_OAUTH_TOKEN", e);
        }
    }

    /**
     * Deletes the tokens that have expired.
     *
     * @throws DatabaseException if the database cannot be written
     */
    static void deleteExpired(final DatabasePolicy policy, final Date now) throws DatabaseException {
        // Strict comparison: a token whose expiration equals now is kept until a later run.
        final String sql = "DELETE FROM " + TokenDatabase.table(policy, TokenDatabase.TOKENS) + " WHERE expiration < ?";
        TokenDatabase.run(policy, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setTimestamp(1, new Timestamp(now.getTime()));
                return statement.executeUpdate();
            }
        });
    }

    /**
     * @return whether the database of the policy has the token table
     */
    public static boolean isEnabledFor(final DatabasePolicy policy) {
        try {
            return TokenDatabase.run(policy, connection -> {
                try (PreparedStatement statement = connection.prepareStatement(
                        "SELECT COUNT(*) FROM " + TokenDatabase.table(policy, TokenDatabase.TOKENS) + " WHERE 1 = 0")) {
                    statement.executeQuery().close();
                    return Boolean.TRUE;
                }
            });
        } catch (DatabaseException e) {
            // Any DatabaseException, including one from getting a connection, is reported as the
            // table being absent.
            return false;
        }
    }
}
