/*
 * Builds its SQL through PolicyStatsQuery.buildSql for the Operations table and turns each result
 * row into an Operation keyed by name.
 */
package com.ralreza.server.monitoring;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The request and latency figures of each operation over a time range, optionally of one gateway
 * and one policy.
 */
public class OperationStatsQuery extends AbstractMonitoringQuery {
    /**
     * Insertion order keeps the row order of the result set.
     */
    private final Map<String, Operation> operations = new LinkedHashMap<>();

    public OperationStatsQuery(long startTime, long endTime, int gatewayId, int policyId) {
        super(PolicyStatsQuery.buildSql("Operations", "id_operation", gatewayId, policyId),
                startTime, endTime, gatewayId, policyId);
    }

    @Override
    public void readResults(ResultSet rs) throws SQLException {
        while (rs.next()) {
            Operation operation = new Operation();
            operation.setName(rs.getString(1));
            // readInfo reads the figures from column 3 onward; column 2 is not read here.
            readInfo(operation, rs, 3);
            // A repeated name replaces the earlier Operation.
            operations.put(operation.getName(), operation);
        }
    }

    public Map<String, Operation> getOperations() {
        return operations;
    }
}
