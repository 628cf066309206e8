/*
 * Keeps the links between a refresh token and the access tokens issued with it, one row per pair
 * with its own expiration. Writes take the policy by name from a TokenIndexInsert. Lookups and
 * deletes take a resolved DatabasePolicy and target either one pair or every link of a refresh
 * token, depending on whether the access token is null. All statements run through
 * TokenDatabase.run on a pooled connection, and deleteExpired clears links by time apart from the
 * token table.
 */
package com.ralreza.server.security.oauth;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Reads and writes the links between refresh and access tokens in the "oauth_token_index" table.
 */
public class TokenIndexDao {

    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * The order must match the value array built in delete, because TokenDatabase.delete pairs
     * columns and values by index.
     */
    private static final String[] KEY_COLUMNS = {"refreshToken", "accessToken"};

    /**
     * Writes a link.
     *
     * @throws DatabaseException if the database cannot be written
     */
    public void insert(final TokenIndexInsert insert, final ProcessState state) throws DatabaseException {
        // Fails with DatabaseException when the named policy does not exist.
        final DatabasePolicy policy = TokenDatabase.policy(insert.getDatabasePolicy());
        final TokenIndexRow row = insert.getRow();
        final String sql = "INSERT INTO " + TokenDatabase.table(policy, TokenDatabase.TOKEN_INDEX)
                + " (refreshToken, accessToken, expiration) VALUES (?, ?, ?)";
        TokenDatabase.run(policy, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, row.getRefreshToken());
                statement.setString(2, row.getAccessToken());
                // The link must have an expiration; a null one fails at getTime before anything is
                // written.
                statement.setTimestamp(3, new Timestamp(row.getExpiration().getTime()));
                return statement.executeUpdate();
            }
        });
    }

    /**
     * @param accessToken the access token; {@code null} for all of the refresh token
     * @return the links of the refresh token
     * @throws DatabaseException if the database cannot be read
     */
    public static List<TokenIndexRow> find(final DatabasePolicy policy, final String refreshToken,
                                           final String accessToken, final ProcessState state)
            throws DatabaseException {
        final String sql = "SELECT accessToken, expiration FROM " + TokenDatabase.table(policy, TokenDatabase.TOKEN_INDEX)
                + " WHERE refreshToken = ?" + (accessToken == null ? "" : " AND accessToken = ?");
        return TokenDatabase.run(policy, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setString(1, refreshToken);
                if (accessToken != null) {
                    statement.setString(2, accessToken);
                }
                // A refresh token with no links gives an empty list, never null.
                final List<TokenIndexRow> result = new ArrayList<>();
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        final TokenIndexRow row = new TokenIndexRow();
                        // The refresh token is taken from the argument, since only the access
                        // token and expiration are selected.
                        row.setRefreshToken(refreshToken);
                        row.setAccessToken(rows.getString(1));
                        row.setExpiration(new Date(rows.getTimestamp(2).getTime()));
                        result.add(row);
                    }
                }
                return result;
            }
        });
    }

    /**
     * Deletes the links of a refresh token; a failure is logged.
     *
     * @param accessToken the access token; {@code null} for all of the refresh token
     */
    public static void delete(final DatabasePolicy policy, final String refreshToken, final String accessToken,
                              final ProcessState state) {
        try {
            // A null access token leaves its column out, so every link of the refresh token goes;
            // a null refresh token as well would empty the table.
            TokenDatabase.delete(policy, TokenDatabase.TOKEN_INDEX, KEY_COLUMNS, new Object[] {refreshToken, accessToken});
        } catch (DatabaseException e) {
            // Logged and swallowed, so callers go on as if the delete had worked.
            LOGGER.warning("OAUTH_TOKEN_DATA_FAILED_TO_DELETE_OAUTH_TOKEN", e);
        }
    }

    /**
     * Deletes the links that have expired.
     *
     * @throws DatabaseException if the database cannot be written
     */
    static void deleteExpired(final DatabasePolicy policy, final Date now) throws DatabaseException {
        // Strict less-than, so a link expiring exactly at now survives this run.
        final String sql = "DELETE FROM " + TokenDatabase.table(policy, TokenDatabase.TOKEN_INDEX) + " WHERE expiration < ?";
        TokenDatabase.run(policy, connection -> {
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setTimestamp(1, new Timestamp(now.getTime()));
                return statement.executeUpdate();
            }
        });
    }
}
