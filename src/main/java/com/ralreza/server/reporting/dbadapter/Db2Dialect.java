/*
 * Turns millisecond columns into DB2 timestamps by adding the seconds to the epoch. Each date
 * part's name is used as the DB2 function, for example HOUR(ts).
 */
package com.ralreza.server.reporting.dbadapter;

/**
 * Report SQL for DB2.
 */
public class Db2Dialect extends SqlDialect {

    @Override
    public String columnRef(String column) {
        return "(TIMESTAMP('1970-01-01-00.00.00') + (" + column + " / 1000) SECONDS)";
    }

    @Override
    public String datePart(DatePart datePart, String timestamp) {
        return datePart.name() + "(" + timestamp + ")";
    }
}
