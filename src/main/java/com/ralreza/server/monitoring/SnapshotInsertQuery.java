/*
 * Writes one MonitoringSnapshot as a row of the General table. The constructor fixes the INSERT
 * text, bindParameters fills the nine values in column order from the snapshot plus the gateway id
 * given at construction, and readResults does nothing.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.util.DatabaseUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SnapshotInsertQuery extends StatementRequest {

    private final MonitoringSnapshot stats;
    private final int   gatewayId;

    public SnapshotInsertQuery(final MonitoringSnapshot stats,
                              final int gatewayId) {
        // The placeholders follow the column list, and bindParameters binds in that same order.
        super("INSERT INTO General (time, id_gateway, cpu, mem,"
          + " active_threads, total_threads, conn_est, conn_close_w,"
          + " conn_time_w)"
          + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", true);
        this.stats = stats;
        this.gatewayId = gatewayId;
    }

    @Override
    public final void bindParameters(PreparedStatement ps)
            throws SQLException {
        int i = 1;

        // cpuSystem and the gateway name from the snapshot are not stored; the gateway is
        // identified only by the id passed in.
        ps.setTimestamp(i++, DatabaseUtils.toTimestamp(this.stats.getTime()));
        ps.setInt(i++, this.gatewayId);
        ps.setDouble(i++, this.stats.getCpu());
        ps.setDouble(i++, this.stats.getMem());
        ps.setInt(i++, this.stats.getActiveThreads());
        ps.setInt(i++, this.stats.getTotalThreads());
        ps.setInt(i++, this.stats.getConnEstablished());
        ps.setInt(i++, this.stats.getConnCloseWait());
        ps.setInt(i, this.stats.getConnTimeWait());
    }

    @Override
    public final void readResults(ResultSet rs) {
    }
}
