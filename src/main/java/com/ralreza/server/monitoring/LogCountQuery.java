/*
 * Counts log records in a log table. The count can be filtered by minimum level, optional policy
 * and gateway ids, and an optional search text, and covers records from the DateHelper.today()
 * time onward. buildCountSql writes the placeholders, bindParameters fills them in the same order,
 * and readResults stores the single count. The index after the last bound placeholder is kept so
 * that a subclass can bind more parameters after the base ones.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.server.logging.LogFileName;
import com.ralreza.util.DateHelper;
import com.ralreza.util.DatabaseUtils;
import com.ralreza.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.logging.Level;

public class LogCountQuery extends StatementRequest {

    private int count;
    private final int policyId;
    private final int gatewayId;
    private final Level level;
    private final String search;
    /**
     * After bindParameters runs, this holds the next free placeholder index; before that it is 1.
     */
    private int parameterIndex = 1;

    public LogCountQuery(final String search,
                         final Level level,
                         final int policyId,
                         final int gatewayId,
                         final LogFileName lfn) {
        // The SQL is built from the same search, policy and gateway values that bindParameters
        // checks, so the placeholders and bindings stay in step.
        this(buildCountSql(lfn, search, policyId, gatewayId),
                        search, level, policyId, gatewayId);
    }

    public LogCountQuery(final String sql,
                         final String search,
                         final Level level,
                         final int policyId,
                         final int gatewayId) {
        super(sql);
        this.gatewayId = gatewayId;
        this.policyId = policyId;
        this.level = level;
        this.search = search;
    }

    /**
     * Placeholder order must match bindParameters: level, policy, gateway, three search strings,
     * then time.
     */
    public static final String buildCountSql(LogFileName lfn, String search,
                                             int policyId, int gatewayId) {

        final StringBuilder builder = new StringBuilder();
        final String logTable = LogTables.tableName(lfn);

        // the level and search values are bound in bindParameters
        builder.append("SELECT COUNT(*) FROM ").append(logTable);
        builder.append(" WHERE level >= ?");

        // Like the gateway filter below, a non-positive id adds no condition and therefore no
        // placeholder.
        if (policyId > 0) {
            builder.append(" AND id_policy = ?");
        }
        if (gatewayId > 0) {
            builder.append(" AND id_gateway = ?");
        }
        // A null or empty search adds no LIKE conditions.
        if (!StringUtils.isEmpty(search)) {
            builder.append(" AND (session LIKE ?");
            builder.append(" OR code LIKE ?");
            builder.append(" OR msg LIKE ?)");
        }
        builder.append(" AND time >= ?");

        return builder.toString();
    }

    @Override
    public void readResults(final ResultSet rs) throws SQLException {
        // COUNT(*) yields one row; if no row arrives, count stays 0.
        while (rs.next()) {
            this.count = rs.getInt(1);
        }
    }

    @Override
    public void bindParameters(final PreparedStatement ps) throws SQLException {
        int i = 1;
        // The Level is compared by its numeric value: Level.WARNING is 900, so WARNING and SEVERE
        // rows match. The level must not be null.
        ps.setInt(i++, this.level.intValue());

        if (this.policyId > 0) {
            ps.setInt(i++, this.policyId);
        }
        if (this.gatewayId > 0) {
            ps.setInt(i++, this.gatewayId);
        }
        if (!StringUtils.isEmpty(search)) {
            // For example, search "abc" becomes "%abc%", which matches the text anywhere in
            // session, code or msg; the same value fills all three LIKE placeholders.
            final String str = '%' + search + '%';
            ps.setString(i++, str);
            ps.setString(i++, str);
            ps.setString(i++, str);
        }

        // The lower time bound is computed on every bind, not at construction.
        final Timestamp from = DatabaseUtils.toTimestamp(
                DateHelper.today().getTime());
        ps.setTimestamp(i++, from);

        // For example, level plus gateway plus the three search values plus time uses indexes 1 to
        // 6, so 7 is stored.
        this.parameterIndex = i;
    }

    public int getCount() {
        return count;
    }

    protected int getParameterIndex() {
        return parameterIndex;
    }
}
