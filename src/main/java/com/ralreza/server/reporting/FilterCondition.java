/*
 * Builds one comparison for a report query's WHERE clause. The column and operator are written
 * into the SQL text, and the value is added as a SqlParam instead of being written into the text.
 */
package com.ralreza.server.reporting;

import com.ralreza.util.sql.SqlBuilder;
import com.ralreza.util.sql.SqlParam;

/**
 * One condition of the WHERE clause of a report query: a column compared with a value, which
 * is passed as a parameter.
 */
public class FilterCondition extends SqlBuilder {

    /**
     * A condition that the column equals the value.
     */
    public FilterCondition(String column, String value) {
        this(column, "=", value);
    }

    /**
     * @param column the column
     * @param operator the comparison operator, such as "=", "&lt;" or "&lt;&gt;"
     * @param value the value, a Long or a String
     */
    public FilterCondition(String column, String operator, Object value) {
        // The operator is inserted as given, with a space on each side. For example, column STATUS
        // with "<>" gives "STATUS <> " before the parameter.
        append(column + " " + operator + " ");
        SqlParam param;
        // Long values use the long constructor of SqlParam and other numbers use the Number one.
        // Anything else, null included, is bound as its String.valueOf text, so null becomes
        // "null".
        if (value instanceof Long) {
            param = new SqlParam(((Long) value).longValue(), column);
        } else if (value instanceof Number) {
            param = new SqlParam((Number) value, column);
        } else {
            param = new SqlParam(String.valueOf(value), column);
        }
        appendParam(param);
    }
}
