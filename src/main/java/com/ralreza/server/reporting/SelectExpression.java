/*
 * Wraps one item of a report query's select list. It can be raw SQL text, SQL text with its
 * parameters, or a ReportColumn whose SQL and parameters are taken over whole.
 */
package com.ralreza.server.reporting;

import com.ralreza.util.sql.SqlBuilder;
import com.ralreza.util.sql.SqlParam;

import java.util.List;

/**
 * One expression of the select list of a report query, with its parameters.
 */
public class SelectExpression extends SqlBuilder {

    public SelectExpression(String expression) {
        append(expression);
    }

    public SelectExpression(String expression, List<SqlParam> params) {
        appendWithParams(expression, params);
    }

    /**
     * @param column a column selected as is
     */
    public SelectExpression(ReportColumn column) {
        // Lets a grouping column also be selected. ReportColumn in turn can wrap a
        // SelectExpression, so the two convert both ways.
        appendAll(column);
    }
}
