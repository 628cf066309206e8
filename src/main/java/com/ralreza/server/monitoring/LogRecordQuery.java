/*
 * Pages through log records and turns each row into a bean. A Builder gathers the filters, paging
 * values, log table and database type. buildSql writes dialect-specific paging around the same
 * WHERE clause that LogCountQuery binds. bindParameters lets the base class bind the filters
 * first, then adds offset and limit where the dialect uses placeholders. readResults maps each row
 * by column position into a LogRecordBean, or a TransactionRecordBean for transaction logs, and
 * parses the message when required.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.DatabaseType;
import com.ralreza.server.logging.LogFileName;
import com.ralreza.server.logging.LogRecordBean;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TransactionRecordBean;
import com.ralreza.util.HexUtils;
import com.ralreza.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

public final class LogRecordQuery extends LogCountQuery {

    /**
     * Filled by readResults and returned as is by getRecords.
     */
    private final List<LogRecordBean> records = new ArrayList<LogRecordBean>();
    private final int offset;
    /**
     * A limit of -1 turns paging off in both the SQL and the bindings.
     */
    private final int limit;
    private final boolean parseMessages;
    private final boolean transactional;
    private final DatabaseType databaseType;

    /**
     * The builder's policy and databaseType must be set, since both are dereferenced here and in
     * buildSql, and its level must be set before bindParameters runs.
     */
    private LogRecordQuery(Builder builder) {
        super(buildSql(builder), builder.search, builder.level, 
                builder.policyId, builder.gatewayId);
        
        this.offset = builder.offset;
        this.limit = builder.limit;
        
        this.parseMessages = builder.policy.isParseMessages();
        this.transactional = builder.policy.isTransactionLog();
        this.databaseType = builder.databaseType;
    }

    public List<LogRecordBean> getRecords() {
        return records;
    }

    /**
     * The SELECT list order must match the positional reads in readResults. The WHERE clause must
     * match buildCountSql in order, because LogCountQuery.bindParameters binds its placeholders.
     */
    private static final String buildSql(Builder builder) {
        String logTable = LogTables.tableName(builder.policy);
        
        final int limit = builder.limit;
        final int offset = builder.offset;
        final int polId = builder.policyId;
        final int gwId = builder.gatewayId;
        final String search = builder.search;
        
        StringBuilder sql = new StringBuilder();

        // The two subselects turn the row's gateway and policy ids into names through the alias a,
        // which both branches below define.
        sql.append("SELECT logid, time, session, code, level, fips,"
                  + " (SELECT Gateways.name FROM Gateways"
                  + " WHERE Gateways.id=a.id_gateway),"
                  + " (SELECT Policies.name FROM Policies"
                  + " WHERE Policies.id=a.id_policy), "
                + "msg FROM ");
        
        DatabaseType databaseType = builder.databaseType;
        final boolean sqlServer = databaseType.isSQLServer();
        
        // SQL Server pages with an inner query numbered by ROW_NUMBER over time and an outer row
        // filter. Offset 20 and limit 10 give TOP 30 and row > 20, which are rows 21 to 30. These
        // numbers are written into the text, so no paging placeholders are added.
        if (sqlServer) {
            sql.append(" (SELECT");
            if (-1 != limit) {
                sql.append(" TOP ").append(offset + limit);
            }
            sql.append(" logid, time, session, code, level, fips, msg,"
                + " id_gateway, id_policy,"
                + " ROW_NUMBER() OVER (ORDER BY time) AS row"
                + " FROM ").append(logTable);
        } else {
            sql.append(logTable).append(" a");
        }
        
        // Same conditions in the same order as buildCountSql, since the inherited bindParameters
        // fills them.
        sql.append(" WHERE level >= ?");
        if (polId > 0) {
            sql.append(" AND id_policy = ?");
        }
        if (gwId > 0) {
            sql.append(" AND id_gateway = ?");
        }
        if (!StringUtils.isEmpty(search)) {
            sql.append(" AND (session LIKE ? OR code LIKE ? OR msg LIKE ?)");
        }
        sql.append(" AND time >= ?");
        
        if (sqlServer) {
            sql.append(" ) a");
            if (-1 != limit) {
                sql.append(" WHERE row > ").append(offset);
            }
            sql.append(" ORDER BY row");
        } else {
            sql.append(" ORDER BY a.time ");
            if (-1 != limit) {
                // Both forms take the offset first and the limit second, which is the order
                // bindParameters binds them in.
                sql.append(databaseType.isPostgreSQL() ? "OFFSET ? LIMIT ?" : "LIMIT ?, ?");
            }
        }

        return sql.toString();
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException {
        super.bindParameters(ps);
        // This test must agree with isSQLServer() in buildSql; otherwise the number of bound
        // values would not match the placeholders.
        if (this.databaseType != DatabaseType.SQLSERVER && -1 != limit) {
            // Continues after the base class's last bound placeholder.
            int index = getParameterIndex();
            ps.setInt(index++, this.offset);
            ps.setInt(index, this.limit);
        }
    }

    @Override
    public void readResults(final ResultSet rs) throws SQLException {
        while (rs.next()) {
            
            // Columns are read in the SELECT order from buildSql: logid, time, session, code,
            // level, fips, gateway name, policy name, msg.
            int col = 1;
            final LogRecordBean rec = this.transactional ?
                    new TransactionRecordBean() :
                    new LogRecordBean();
            
            // The numeric logid is shown as padded hexadecimal.
            rec.setSequence(HexUtils.toPaddedHex(rs.getLong(col++)));
            rec.setDate(LogUtils.formatTime(rs.getTimestamp(col++).getTime()));
            rec.setSession(rs.getString(col++));
            rec.setMessageCode(rs.getString(col++));
            rec.setLevel(LogUtils.levelLetterByValue(rs.getInt(col++)));
            // A true fips flag becomes the text FIPS; false becomes an empty string.
            rec.setFips(rs.getBoolean(col++) ? "FIPS" : "");
            rec.setGateway(rs.getString(col++));
            rec.setPolicyName(rs.getString(col++));
            rec.setMessage(rs.getString(col));
            // Transaction records are always parsed; other records are parsed only if the policy
            // asks for it.
            if (transactional || this.parseMessages) {
                rec.parseMessage();
            }

            records.add(rec);
        }
    }

    /**
     * Unset ints stay 0 and unset objects stay null. An unset limit is therefore 0, not the -1
     * that turns paging off.
     */
    public static class Builder {
        private String search;
        private Level level;
        private int policyId;
        private int gatewayId;
        private LogFileName policy;
        private int offset;
        private int limit;
        private DatabaseType databaseType;

        public Builder setSearch(final String search) {
            this.search = search;
            return this;
        }

        public Builder setLevel(final Level level) {
            this.level = level;
            return this;
        }

        public Builder setPolicyId(final int policyId) {
            this.policyId = policyId;
            return this;
        }

        public Builder setGatewayId(final int gatewayId) {
            this.gatewayId = gatewayId;
            return this;
        }

        public Builder setPolicy(final LogFileName policy) {
            this.policy = policy;
            return this;
        }

        public Builder setOffset(final int offset) {
            this.offset = offset;
            return this;
        }

        public Builder setLimit(final int limit) {
            this.limit = limit;
            return this;
        }

        public Builder setDatabaseType(final DatabaseType databaseType) {
            this.databaseType = databaseType;
            return this;
        }

        public LogRecordQuery build() {
            return new LogRecordQuery(this);
        }
    }
}
