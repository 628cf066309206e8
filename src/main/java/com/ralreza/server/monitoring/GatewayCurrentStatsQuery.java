/*
 * Reads, for every gateway, the General row with the highest id and writes its CPU, memory, thread
 * and connection figures into the caller's Gateway objects as their current values. The SQL is
 * built once. bindParameters fills its two time placeholders, and readResults matches each row to
 * a Gateway by name. The caller's map is therefore changed in place and must be filled before the
 * query runs.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.util.DatabaseUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.Map;

/**
 * Copies each gateway's newest General row into the matching Gateway object from the given map.
 */
public class GatewayCurrentStatsQuery extends StatementRequest {

    /**
     * Built once in the static block, so every instance runs the same text.
     */
    private static final String GATEWAY_STATS_SQL;
    static {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT Gateways.name, General.cpu, ");
        sb.append("General.mem, General.active_threads, ");
        sb.append("General.conn_est, General.conn_close_w, ");
        sb.append("General.conn_time_w ");
        sb.append("FROM Gateways, General ");
        sb.append("INNER JOIN ( ");
        // The newest row is picked before the time window applies. A gateway whose newest row
        // falls outside the window is left out; an older row is not used instead.
        sb.append("SELECT General.id_gateway, MAX(General.id) maxId ");
        sb.append("FROM General ");
        sb.append("GROUP BY General.id_gateway ");
        // Joining on both the gateway id and maxId keeps one General row per gateway: the one with
        // the highest id.
        sb.append(") maxIds ON General.id_gateway=maxIds.id_gateway ");
        sb.append("AND General.id=maxIds.maxId ");
        sb.append("WHERE Gateways.id=General.id_gateway ");
        // Both time bounds are inclusive.
        sb.append("AND time >= ? AND time <= ? ");
        // There is at most one row per gateway, so the order only decides which Gateway is written
        // first.
        sb.append("ORDER BY General.id ");
        GATEWAY_STATS_SQL = sb.toString();
    }

    private final long                    from;
    private final long                    to;
    /**
     * The caller's map is kept as it is and not copied; readResults writes into the Gateway values
     * it holds.
     */
    private final Map<String, Gateway> gateways;

    public GatewayCurrentStatsQuery(final long from,
                             final long to,
                             final Map<String, Gateway> gateways) {
        super(GATEWAY_STATS_SQL);

        this.to = to;
        this.from = from;
        this.gateways = gateways;
    }

    @Override
    public void readResults(final ResultSet rs) throws SQLException {
        final DecimalFormat decimalFormatter =
            MonitoringInfo.getDecimalFormat();

        while (rs.next()) {
            // JDBC columns start at 1; i advances with each read so the reads follow the SELECT
            // list.
            int i = 1;

            String gatewayName = rs.getString(i++);
            // Rows for gateways not in the map are skipped. Gateways without a row keep their
            // previous values.
            Gateway gateway = this.gateways.get(gatewayName);

            if (null != gateway) {
                // Reads follow the SELECT list order; total_threads is not selected.
                gateway.setCurCpu(
                    MonitoringInfo.round(decimalFormatter, rs.getDouble(i++)));
                gateway.setCurMem(
                    MonitoringInfo.round(decimalFormatter, rs.getDouble(i++)));
                // getInt gives 0 for a SQL NULL, so a missing count reads as 0.
                gateway.setCurThreads(rs.getInt(i++));
                gateway.setCurEstConns(rs.getInt(i++));
                gateway.setCurCloseWaitConns(rs.getInt(i++));
                // This is the last column, so i is not advanced.
                gateway.setCurTimeWaitConns(rs.getInt(i));
            }
        }
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException {
        int i = 1;
        Timestamp start = DatabaseUtils.toTimestamp(this.from);
        // The first placeholder takes the lower bound from, the second the upper bound to.
        ps.setTimestamp(i++, start);
        ps.setTimestamp(i, DatabaseUtils.toTimestamp(this.to));
    }
}
