/*
 * Builds the SQL that counts failed transactions for each named row of a lookup table, joined to
 * Transactions through one id column, and passes it to CountByNameQuery with the time bounds. The
 * public constructor counts for every gateway with no policy or gateway filter.
 * OperationErrorCountQuery reuses buildSql for operations with its own filters. The placeholders
 * come out in this order: the optional policy id, the optional gateway id, then the start and end
 * times.
 */
package com.ralreza.server.monitoring;

/**
 * The failed transactions (an error status from the gateway or the service) of each gateway over
 * a time range.
 */
public class ErrorCountQuery extends CountByNameQuery {
    /**
     * The condition of a failed transaction.
     */
    static final String ERROR_CONDITION = "(res_code >= 400 OR res_code_sentry >= 400) ";

    public ErrorCountQuery(long startTime, long endTime) {
        // Zero for both ids means buildSql adds no filter, so only the two time placeholders
        // remain.
        super(buildSql("Gateways", "id_gateway", 0, 0), startTime, endTime, 0, 0);
    }

    /**
     * The name of each row of the table with the count of its failed transactions in the range;
     * the policy and gateway filters apply when they are set, in that order.
     */
    static String buildSql(String table, String column, int policyId, int gatewayId) {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(table).append(".name, COUNT(*) ");
        sb.append("FROM Transactions, ").append(table).append(" ");
        // The match is made in WHERE over a comma join, so a transaction whose id column finds no
        // row in the table is not counted.
        sb.append("WHERE ").append(table).append(".id=Transactions.").append(column).append(" ");
        if (policyId > 0) {
            sb.append("AND Transactions.id_policy = ? ");
        }
        if (gatewayId > 0) {
            sb.append("AND Transactions.id_gateway = ? ");
        }
        // ERROR_CONDITION ends in a space, which keeps it apart from the next AND.
        sb.append("AND ").append(ERROR_CONDITION);
        // Example: buildSql("Operations", "id_operation", 3, 0) gives "... WHERE
        // Operations.id=Transactions.id_operation AND Transactions.id_policy = ? AND (res_code
        // ...) AND time >= ? AND time <= ? GROUP BY Operations.name", with three placeholders.
        sb.append("AND time >= ? AND time <= ? ");
        sb.append("GROUP BY ").append(table).append(".name");
        return sb.toString();
    }
}
