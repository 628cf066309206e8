/*
 * Reuses ErrorCountQuery.buildSql with the Operations table; an id of 0 leaves the matching filter
 * out.
 */
package com.ralreza.server.monitoring;

/**
 * The failed transactions of each operation over a time range, optionally of one gateway and one
 * policy.
 */
public class OperationErrorCountQuery extends CountByNameQuery {
    public OperationErrorCountQuery(long startTime, long endTime, int gatewayId, int policyId) {
        // buildSql takes the policy id before the gateway id, the reverse of this constructor's
        // own parameter order.
        super(ErrorCountQuery.buildSql("Operations", "id_operation", policyId, gatewayId),
                startTime, endTime, policyId, gatewayId);
    }
}
