/*
 * Binds optional integer filters and a time range to a prepared statement, then reads a fixed run
 * of request, latency and size columns into a MonitoringInfo. Subclasses supply the query text,
 * whose placeholders must come in the order bindParameters fills them: each positive filter first,
 * then the start time, then the end time.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.util.DatabaseUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;

public abstract class AbstractMonitoringQuery extends StatementRequest {
    private final long startTime;
    private final long endTime;
    private final int firstFilter;
    private final int secondFilter;

    public AbstractMonitoringQuery(String query, long startTime, long endTime,
            int firstFilter, int secondFilter) {

        super(query);
        this.startTime = startTime;
        this.endTime = endTime;
        this.firstFilter = firstFilter;
        this.secondFilter = secondFilter;
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException {
        int i = 1;

        // filters are only bound when set
        if (firstFilter > 0)
            ps.setInt(i++, firstFilter);
        // Indexes shift with the filters, e.g. filters 0 and 7 bind 7 at 1, start at 2 and end at
        // 3, so the query text must hold one placeholder per positive filter.
        if (secondFilter > 0)
            ps.setInt(i++, secondFilter);

        Timestamp start = DatabaseUtils.toTimestamp(startTime);
        ps.setTimestamp(i++, start);
        Timestamp end = DatabaseUtils.toTimestamp(endTime);
        ps.setTimestamp(i, end);
    }

    /**
     * Reads fourteen consecutive columns beginning at index i: request count, average, minimum and
     * maximum total latency, then stage averages and sizes. Each average is rounded with the
     * shared format.
     */
    protected void readInfo(MonitoringInfo info, ResultSet rs, int i) throws SQLException {
        DecimalFormat df = MonitoringInfo.getDecimalFormat();

        info.setRequests(rs.getInt(i++));
        info.setTotalAvgLatency(MonitoringInfo.round(df, rs.getDouble(i++)));
        info.setTotalMinLatency(rs.getLong(i++));
        info.setTotalMaxLatency(rs.getLong(i++));
        info.setClientAvgReqLatency(MonitoringInfo.round(df, rs.getDouble(i++)));
        info.setIdentityAvgLatency(MonitoringInfo.round(df, rs.getDouble(i++)));
        info.setDbAvgLatency(MonitoringInfo.round(df, rs.getDouble(i++)));
        info.setSentryAvgReqLatency(MonitoringInfo.round(df, rs.getDouble(i++)));
        info.setServiceAvgReqLatency(MonitoringInfo.round(df, rs.getDouble(i++)));
        info.setClientAvgResLatency(MonitoringInfo.round(df, rs.getDouble(i++)));
        info.setSentryAvgResLatency(MonitoringInfo.round(df, rs.getDouble(i++)));
        info.setServiceAvgResLatency(MonitoringInfo.round(df, rs.getDouble(i++)));
        info.setAvgReqSize(MonitoringInfo.round(df, rs.getDouble(i++)));
        // The last read does not advance i, since no further column follows.
        info.setAvgResSize(MonitoringInfo.round(df, rs.getDouble(i)));
    }

}
