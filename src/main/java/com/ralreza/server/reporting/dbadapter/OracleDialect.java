/*
 * Builds Oracle report SQL by adding a day-to-second interval of the seconds to the epoch
 * timestamp. EXTRACT takes every part except WEEK.
 */
package com.ralreza.server.reporting.dbadapter;

/**
 * Report SQL for Oracle.
 */
public class OracleDialect extends SqlDialect {

    @Override
    public String columnRef(String column) {
        return "(TIMESTAMP '1970-01-01 00:00:00' + NUMTODSINTERVAL(" + column + " / 1000, 'SECOND'))";
    }

    @Override
    public String datePart(DatePart datePart, String timestamp) {
        switch (datePart) {
            case WEEK:
                // Oracle's EXTRACT has no WEEK field, so the ISO week comes from TO_CHAR with
                // 'IW'. That gives text, which toTimeBucket then casts to INTEGER.
                return "TO_CHAR(" + timestamp + ", 'IW')";
            default:
                return "EXTRACT(" + datePart.name() + " FROM " + timestamp + ")";
        }
    }
}
