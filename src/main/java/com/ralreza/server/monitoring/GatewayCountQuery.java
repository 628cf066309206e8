/*
 * Counts transactions per gateway name within a time range. Callers bind the start and end
 * timestamps, run the query, let readResults collect each row into an insertion-ordered map keyed
 * by name, and then read that map.
 */
package com.ralreza.server.monitoring;

import com.ralreza.server.database.StatementRequest;
import com.ralreza.util.DatabaseUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

public class GatewayCountQuery extends StatementRequest {

    private static final String GATEWAY_QUERY;

    static {
        StringBuilder buf = new StringBuilder();
        buf.append("SELECT Gateways.name, COUNT(Transactions.id_gateway) ");
        buf.append("FROM Transactions, Gateways ");
        buf.append("WHERE Gateways.id=Transactions.id_gateway ");
        // Both bounds are inclusive, so a transaction at exactly the end time is counted.
        buf.append("AND time >= ? AND time <= ? ");
        // Grouping includes the gateway id, so two gateways sharing a name yield two rows, and the
        // later row replaces the earlier one in the map.
        buf.append("GROUP BY Transactions.id_gateway, Gateways.name ");
        buf.append("ORDER BY Gateways.name");

        GATEWAY_QUERY = buf.toString();
    }

    private final Map<String, Long> gatewayCounts;
    private final long startTime;
    private final long endTime;

    public GatewayCountQuery(long startTime, long endTime) {
        super(GATEWAY_QUERY);
        this.startTime = startTime;
        this.endTime = endTime;
        // A linked map keeps the name order of the result rows. Each new query starts with an
        // empty map that readResults fills.
        gatewayCounts = new LinkedHashMap<String, Long>();
    }

    @Override
    public void readResults(ResultSet rs) throws SQLException {
        String gateway;
        long count;

        while (rs.next()) {
            int i = 1;
            gateway = rs.getString(i++);
            // The second column holds the COUNT value for the row's gateway.
            count = rs.getLong(i);

            gatewayCounts.put(gateway, count);
        }
    }

    @Override
    public void bindParameters(PreparedStatement ps) throws SQLException {
        int i = 1;

        Timestamp start = DatabaseUtils.toTimestamp(startTime);
        ps.setTimestamp(i++, start);
        Timestamp end = DatabaseUtils.toTimestamp(endTime);
        ps.setTimestamp(i, end);
    }

    /**
     * Returns the field itself, which stays empty until readResults has run.
     */
    public Map<String, Long> getGatewayCounts() {
        return gatewayCounts;
    }

}
