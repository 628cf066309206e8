/*
 * Writes one log record as a row in one of three log tables, chosen by the record's kind. The SQL
 * text is built from the record before the fields are assigned. bindParameters fills the nine
 * placeholders in column order. toString produces a readable statement by splicing the same values
 * into the text.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.server.logging.FSLogRecord;
import com.ralreza.util.DatabaseUtils;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

public class LogRecordInsert extends StatementRequest {

    private final int gatewayId;
    private final int policyId;
    private final FSLogRecord record;

    public LogRecordInsert(int gatewayId, int policyId, FSLogRecord record) {
        // buildInsertSql is static so it can run inside the super call, before this instance's
        // fields exist.
        super(buildInsertSql(record), true);

        this.gatewayId = gatewayId;
        this.policyId = policyId;
        this.record = record;

    }

    /**
     * The system check comes first, so a record that reports both system and access goes to
     * SystemLogs; one that reports neither goes to AuditLogs.
     */
    private static String buildInsertSql(FSLogRecord record) {
        String table;
        if (record.isSystem()) {
            table = "SystemLogs";
        } else if (record.isAccessLog()) {
            table = "AccessLogs";
        } else {
            table = "AuditLogs";
        }
        return new StringBuilder("INSERT INTO ").append(table).append(
            " (logid, time, session, code, level, fips, id_gateway, id_policy, msg)")
            .append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)").toString();
    }

    @Override
    public final void bindParameters(PreparedStatement stmt) throws SQLException {
        // The order must match the column list in buildInsertSql: logid takes the sequence number
        // and level takes the Level's int value.
        int col = 1;
        stmt.setLong(col++, record.getSequenceNumber());
        stmt.setTimestamp(col++, DatabaseUtils.toTimestamp(record.getMillis()));
        stmt.setString(col++, record.getSession());
        stmt.setString(col++, record.getMessageCode());
        stmt.setInt(col++, record.getLevel().intValue());
        stmt.setBoolean(col++, record.isFipsMode());
        stmt.setInt(col++, gatewayId);
        stmt.setInt(col++, policyId);
        stmt.setString(col, record.getMessage());
    }

    /**
     * Same values in the same order as bindParameters; toString relies on that order to fill the
     * placeholders.
     */
    private List<?> getParameterValues() {
        return Arrays.asList(new Serializable[] { record.getSequenceNumber(),
            DatabaseUtils.toTimestamp(record.getMillis()), record.getSession(), record.getMessageCode(),
            record.getLevel().intValue(), record.isFipsMode(), gatewayId, policyId, record.getMessage() });
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(buildInsertSql(record));

        // Each value replaces the leftmost remaining "?", so the seventh value, for example
        // gatewayId 3, lands in the id_gateway slot as 3.
        getParameterValues().forEach(v -> {
            int index = sb.indexOf("?");
            sb.deleteCharAt(index);
            sb.insert(index, formatSqlValue(v));
        });

        return sb.toString();
    }

    private String formatSqlValue(Object v) {
        // Integers are written bare; values that match neither the Integer nor the Boolean branch
        // are wrapped in single quotes using their toString.
        if (v instanceof Integer) {
            return Integer.toString((Integer) v);
        } else if (v instanceof Boolean) {
            return (Boolean) v ? "0" : "1";
        } else {
            return new StringBuilder("'").append(v.toString()).append("'").toString();
        }
    }

    @Override
    public final void readResults(ResultSet rs) {
        // do nothing
    }

}
