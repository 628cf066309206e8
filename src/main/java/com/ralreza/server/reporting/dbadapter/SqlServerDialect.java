/*
 * Builds SQL Server report SQL: DATEADD of the seconds to the epoch, DATEPART with the part's name
 * as its datepart argument, and an INT cast for buckets.
 */
package com.ralreza.server.reporting.dbadapter;

/**
 * Report SQL for Microsoft SQL Server.
 */
public class SqlServerDialect extends SqlDialect {

    @Override
    public String columnRef(String column) {
        // If the column is an integer type, column / 1000 is integer division, so the leftover
        // milliseconds are dropped.
        return "DATEADD(SECOND, " + column + " / 1000, '1970-01-01')";
    }

    @Override
    public String datePart(DatePart datePart, String timestamp) {
        return "DATEPART(" + datePart.name() + ", " + timestamp + ")";
    }

    @Override
    public String toTimeBucket(String expression) {
        return "CAST(" + expression + " AS INT)";
    }
}
