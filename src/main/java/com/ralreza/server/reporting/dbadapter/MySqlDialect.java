/*
 * Builds MySQL report SQL: FROM_UNIXTIME of the seconds value, and a function named after the
 * part, such as WEEK(ts).
 */
package com.ralreza.server.reporting.dbadapter;

/**
 * Report SQL for MySQL.
 */
public class MySqlDialect extends SqlDialect {

    @Override
    public String columnRef(String column) {
        return "FROM_UNIXTIME(" + column + " / 1000)";
    }

    @Override
    public String datePart(DatePart datePart, String timestamp) {
        return datePart.name() + "(" + timestamp + ")";
    }

    @Override
    public String toTimeBucket(String expression) {
        // Replaces the base INTEGER cast with a SIGNED cast for bucket keys.
        return "CAST(" + expression + " AS SIGNED)";
    }
}
