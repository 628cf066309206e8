/*
 * Base of the per-database report SQL builders. Each method returns a SQL fragment as a string and
 * does no quoting or checking of the text it is given. Subclasses must supply columnRef and
 * datePart, and may replace the integer cast of toTimeBucket.
 */
package com.ralreza.server.reporting.dbadapter;

/**
 * The database specific SQL of the report queries. REQUESTTIME holds milliseconds since the
 * epoch; columnRef turns such a column into a timestamp, datePart takes a part of it and
 * toTimeBucket makes that part an integer bucket key.
 */
public abstract class SqlDialect {

    /**
     * @param column a column holding milliseconds since the epoch
     * @return an expression giving the column as a timestamp
     */
    public abstract String columnRef(String column);

    /**
     * @param datePart the part to take
     * @param timestamp a timestamp expression
     * @return an expression giving that part of the timestamp
     */
    public abstract String datePart(DatePart datePart, String timestamp);

    /**
     * @param expression an expression giving a date part
     * @return the expression as an integer
     */
    public String toTimeBucket(String expression) {
        // Default for dialects whose CAST accepts INTEGER. MySQL and SQL Server override it.
        return "CAST(" + expression + " AS INTEGER)";
    }

    /**
     * @param yearExpression the year bucket
     * @param partExpression the month, week or hour bucket
     * @return one bucket key for both, year first
     */
    public String dateDiff(String yearExpression, String partExpression) {
        // Multiplying the year by 10000 leaves four digits for the part, so keys sort by year and
        // then by part. For example, year Y and week 7 give Y * 10000 + 7, and two keys of one
        // year differ only in their last four digits.
        return "(" + yearExpression + " * 10000 + " + partExpression + ")";
    }
}
