/*
 * Aggregates General rows per gateway over an inclusive time range in a single grouped query and
 * turns each result row into a Gateway keyed by name. bindParameters fills the two time
 * placeholders, start then end. readResults reads the 14 columns by position and rounds the
 * averages and the CPU and memory maxima. It fills the map that getGateways returns.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.util.DatabaseUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query used to retrieve gateway statistics (avg/max) from the DB for a range.
 */
public class GatewayStatsQuery extends StatementRequest {
    /**
     * Selected columns are read by position in readResults, so their order here must match the
     * col++ sequence there exactly. There are 14 columns: name, id, then an avg/max pair for each
     * metric.
     */
    private static final String SQL;
    /**
     * Both bounds pass through DatabaseUtils.toTimestamp, and the SQL compares with >= and <=, so
     * rows at exactly either bound count.
     */
    private final long startTime;
    private final long endTime;
    /**
     * Insertion order follows the query's ORDER BY name. Rows are grouped by name and id, so two
     * gateways sharing a name produce two rows, and the later one replaces the first under the
     * same key while keeping the first one's position.
     */
    private final Map<String, Gateway> gateways;
    
    static {
        // Built once in a static initializer; every instance shares this text and differs only in
        // the bound times.
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT Gateways.name, Gateways.id,");
        builder.append("AVG(General.cpu),MAX(General.cpu),");
        builder.append("AVG(General.mem),MAX(General.mem),");
        builder.append("AVG(General.active_threads),");
        builder.append("MAX(General.active_threads),");
        builder.append("AVG(General.conn_est),");
        builder.append("MAX(General.conn_est),");
        builder.append("AVG(General.conn_close_w),");
        builder.append("MAX(General.conn_close_w),");
        builder.append("AVG(General.conn_time_w),");
        builder.append("MAX(General.conn_time_w)");
        builder.append("FROM Gateways, General ");
        builder.append("WHERE Gateways.id=General.id_gateway ");
        builder.append("AND time >= ? AND time <= ? ");
        builder.append("GROUP BY Gateways.name, Gateways.id ");
        builder.append("ORDER BY Gateways.name");
        SQL = builder.toString();
    }
    
    public GatewayStatsQuery(long start, long end) {
        super(SQL);
        startTime=start;
        endTime=end;
        gateways=new LinkedHashMap<String, Gateway>();
    } 

    @Override
    public void readResults(ResultSet results) throws SQLException {
        final DecimalFormat formatOneDigit = MonitoringInfo.getDecimalFormat();
        final DecimalFormat formatNoDigits = MonitoringInfo.getDecimalFormatNoDigits();
        
        while (results.next()) {
            Gateway g=new Gateway();
            // JDBC columns are 1-based, and col advances once per read, ending at column 14 with
            // the last maximum.
            int col=1;
            
            g.setName(results.getString(col++));
            g.setId(results.getInt(col++));
            g.setAvgCpu(MonitoringInfo.round(formatOneDigit, results.getDouble(col++)));
            g.setMaxCpu(MonitoringInfo.round(formatOneDigit, results.getDouble(col++)));
            
            g.setAvgMem(MonitoringInfo.round(formatOneDigit, results.getDouble(col++)));
            g.setMaxMem(MonitoringInfo.round(formatOneDigit, results.getDouble(col++)));
            
            g.setAvgThreads(MonitoringInfo.round(formatNoDigits, results.getDouble(col++)));
            // Thread and connection maxima are read as whole ints with no rounding, while their
            // averages are rounded with the no-digit format.
            g.setMaxThreads(results.getInt(col++));
            
            g.setAvgEstConns(MonitoringInfo.round(formatNoDigits, results.getDouble(col++)));
            g.setMaxEstConns(results.getInt(col++));
            
            g.setAvgCloseWaitConns(MonitoringInfo.round(formatNoDigits, results.getDouble(col++)));
            g.setMaxCloseWaitConns(results.getInt(col++));
            
            g.setAvgTimeWaitConns(MonitoringInfo.round(formatNoDigits, results.getDouble(col++)));
            g.setMaxTimeWaitConns(results.getInt(col++));
            
            gateways.put(g.getName(), g);
        }
        
    }

    @Override
    public void bindParameters(PreparedStatement stmt) throws SQLException {
        // Placeholder 1 is the lower bound and placeholder 2 the upper bound, matching their order
        // in the WHERE clause.
        int col=1;
        stmt.setTimestamp(col++, DatabaseUtils.toTimestamp(startTime));
        stmt.setTimestamp(col, DatabaseUtils.toTimestamp(endTime));
    }
    
    /**
     * Returns the live map, which stays empty until readResults has run.
     */
    public Map<String, Gateway> getGateways(){
        return gateways;
    }

}
