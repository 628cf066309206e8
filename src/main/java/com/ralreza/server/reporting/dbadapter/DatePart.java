/*
 * Lists the date parts the dialects can take. The constant names are written into the SQL as they
 * stand, so renaming one changes the generated queries.
 */
package com.ralreza.server.reporting.dbadapter;

/**
 * The parts of a date a report query buckets its rows by.
 */
public enum DatePart {
    YEAR,
    MONTH,
    WEEK,
    HOUR
}
