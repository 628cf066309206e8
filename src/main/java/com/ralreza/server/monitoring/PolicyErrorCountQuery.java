/*
 * Counts the failed transactions of each policy over a time range by passing the gateway filter to
 * the shared ErrorCountQuery SQL builder and then to CountByNameQuery.
 */
package com.ralreza.server.monitoring;

/**
 * The failed transactions of each policy over a time range, optionally of one gateway.
 */
public class PolicyErrorCountQuery extends CountByNameQuery {
    public PolicyErrorCountQuery(long startTime, long endTime, int gatewayId) {
        super(ErrorCountQuery.buildSql("Policies", "id_policy", 0, gatewayId), startTime, endTime, 0, gatewayId);
    }
}
