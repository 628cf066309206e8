/*
 * Builds PostgreSQL report SQL. Dividing by 1000.0 keeps the milliseconds as a fraction of a
 * second, and EXTRACT takes every date part.
 */
package com.ralreza.server.reporting.dbadapter;

/**
 * Report SQL for PostgreSQL.
 */
public class PostgresDialect extends SqlDialect {

    @Override
    public String columnRef(String column) {
        return "TO_TIMESTAMP(" + column + " / 1000.0)";
    }

    @Override
    public String datePart(DatePart datePart, String timestamp) {
        return "EXTRACT(" + datePart.name() + " FROM " + timestamp + ")";
    }
}
