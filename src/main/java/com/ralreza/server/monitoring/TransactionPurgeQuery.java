/*
 * Deletes the Transactions rows whose time lies strictly between two millisecond instants. The
 * one-argument constructor uses the built-in DELETE statement, and the other accepts caller SQL
 * with the same two placeholders. bindParameters binds from and then to as timestamps, and
 * readResults does nothing.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.util.DatabaseUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class TransactionPurgeQuery extends StatementRequest {

    private final long from;
    private final long to;
    private static final String DELETE_SQL;

    static {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE FROM Transactions ");
        // Both bounds are exclusive, so rows exactly at from or at to are kept.
        sb.append("WHERE time > ? and time < ?");
        DELETE_SQL = sb.toString();
    }

    public TransactionPurgeQuery(final long from, final long to) {
        this(DELETE_SQL, from, to);
    }

    public TransactionPurgeQuery(final String sql,
                                 final long from,
                                 final long to) {
        // The SQL must have two timestamp placeholders, the lower bound first.
        super(sql, true);

        this.from = from;
        this.to = to;
    }

    @Override
    public void readResults(ResultSet rs) throws SQLException {
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException {
        int i = 1;
        // Bound in the same order as the placeholders: from first, then to.
        Timestamp start = DatabaseUtils.toTimestamp(this.from);
        ps.setTimestamp(i++, start);
        ps.setTimestamp(i, DatabaseUtils.toTimestamp(this.to));
    }
}
