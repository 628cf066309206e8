/*
 * Runs one grouped SQL query over Transactions joined to Policies and turns each result row into a
 * Policy keyed by name. The constructor builds the SQL and hands it, with the range and gateway,
 * to AbstractMonitoringQuery. readResults then reads the rows, taking name and id itself and
 * leaving the figures from column 3 onward to readInfo.
 */
package com.ralreza.server.monitoring;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request and latency figures of each policy over a time range, optionally of one gateway.
 */
public class PolicyStatsQuery extends AbstractMonitoringQuery {
    /**
     * A LinkedHashMap keeps the rows in the SQL's ORDER BY name order.
     */
    private final Map<String, Policy> policies = new LinkedHashMap<>();

    public PolicyStatsQuery(long startTime, long endTime, int gatewayId) {
        // The gateway goes to buildSql as the gateway filter, and 0 as the policy id leaves out
        // the policy condition.
        super(buildSql("Policies", "id_policy", gatewayId, 0), startTime, endTime, gatewayId, 0);
    }

    /**
     * The name and id of each row of the table, then the figures that
     * {@link AbstractMonitoringQuery#readInfo} reads, over the transactions of the range; the
     * gateway and policy filters apply when they are set, in that order.
     */
    static String buildSql(String table, String column, int gatewayId, int policyId) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(table).append(".name, ").append(table).append(".id, COUNT(*), ");
        sb.append("AVG(latency_total), MIN(latency_total), MAX(latency_total), ");
        sb.append("AVG(latency_client_req), AVG(latency_identity), AVG(latency_db), ");
        sb.append("AVG(latency_sentry_req), AVG(latency_server_req), AVG(latency_client_res), ");
        sb.append("AVG(latency_sentry_res), AVG(latency_server_res), AVG(req_size), AVG(res_size) ");
        sb.append("FROM Transactions, ").append(table).append(" ");
        sb.append("WHERE ").append(table).append(".id=Transactions.").append(column).append(" ");
        // The placeholders come in a fixed order, gateway, then policy, then start and end time,
        // so whatever binds the parameters must follow it. An id of 0 or less adds no condition
        // and no placeholder.
        if (gatewayId > 0) {
            sb.append("AND Transactions.id_gateway = ? ");
        }
        if (policyId > 0) {
            sb.append("AND Transactions.id_policy = ? ");
        }
        sb.append("AND time >= ? AND time <= ? ");
        sb.append("GROUP BY ").append(table).append(".name, ").append(table).append(".id ");
        sb.append("ORDER BY ").append(table).append(".name");
        return sb.toString();
    }

    @Override
    public void readResults(ResultSet rs) throws SQLException {
        while (rs.next()) {
            Policy policy = new Policy();
            policy.setName(rs.getString(1));
            // The numeric id is kept as its decimal string.
            policy.setId(Integer.toString(rs.getInt(2)));
            readInfo(policy, rs, 3);
            // Rows are grouped by name and id, so two policies with the same name give two rows,
            // and only the later one stays in the map.
            policies.put(policy.getName(), policy);
        }
    }

    public Map<String, Policy> getPolicies() {
        return policies;
    }
}
