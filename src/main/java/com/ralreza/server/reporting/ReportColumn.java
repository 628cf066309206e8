/*
 * Wraps one grouping column of a report query, either a plain column name or the SQL and
 * parameters taken over from a SelectExpression.
 */
package com.ralreza.server.reporting;

import com.ralreza.util.sql.SqlBuilder;

/**
 * A column a report query groups by: a column name or a computed expression.
 */
public class ReportColumn extends SqlBuilder {

    public ReportColumn(String columnName) {
        append(columnName);
    }

    public ReportColumn(SelectExpression expression) {
        appendAll(expression);
    }
}
