/*
 * Runs a configured SQL statement or procedure call as a DatabaseTask and turns what it returns
 * into XML, JSON or process attributes. getSql widens the placeholder of an aggregate IN value to
 * one placeholder per element, and bindParameters then binds those elements at the same positions,
 * so both must count elements alike. bindParameters also records the JDBC position of each OUT
 * parameter, which setOutputParameters later uses to name the returned values. For XML, JSON and
 * attribute output, consumeRows adds one entry per result set, and cursor outputs are passed
 * through it too. release runs last and publishes everything gathered to the funnel or the state.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.database.DatabaseTask;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.util.Base64Codec;
import com.ralreza.util.StringUtils;
import com.ralreza.util.XmlUtils;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class QueryDataTask extends DatabaseTask {

    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();

    /**
     * Longest value text written to the fine log per stored attribute; longer values are shortened
     * in the middle.
     */
    private static final int LOG_VALUE_LENGTH = 64;

    private final DataFunnel funnel;
    private final ProcessState state;
    private final QueryDataSource source;

    /**
     * One "<ResultSet>" document per consumed result set, in the order the results arrived;
     * release joins them.
     */
    private final List<String> xmlResultSets = new ArrayList<>();

    /**
     * JSON counterpart of xmlResultSets, one {"ResultSet":{"Row":[...]}} object per result set.
     */
    private final List<JSONObject> jsonResultSets = new ArrayList<>();

    /**
     * One map per result set from column label to that column's values in row order; an empty
     * result set still adds an empty map, so indexes line up with the prefix list.
     */
    private final List<Map<String, List<Object>>> attributeResultSets = new ArrayList<>();

    /**
     * OUT parameter values as strings, keyed by output name; insertion order fixes their order in
     * the XML and JSON output.
     */
    private final Map<String, String> outputParameters = new LinkedHashMap<>();

    /**
     * Output name of each registered OUT parameter, keyed by its JDBC position.
     */
    private final Map<Integer, String> outputNames = new LinkedHashMap<>();

    /**
     * The funnel is both a source of parameter values and the target of XML and JSON output; the
     * state supplies values and receives attributes.
     */
    public QueryDataTask(DatabasePolicy policy, QueryDataSource source, DataFunnel funnel, ProcessState state) {
        super(policy);
        this.source = source;
        this.funnel = funnel;
        this.state = state;
    }

    /**
     * Returns the configured SQL unchanged unless some value has an aggregate source type; for
     * example "WHERE id IN (?)" with an attribute "a,b,c" becomes "WHERE id IN (?, ?, ?)".
     */
    @Override
    public final String getSql() {
        String sql = source.getSql();

        List<SqlValue> sqlValues = source.getSqlValues();
        // This check accepts any parameter mode, while expandPlaceholders only widens IN
        // parameters; other aggregate values keep their single placeholder.
        if (hasAggregateValue(sqlValues)) {
            return expandPlaceholders(sql, sqlValues);
        } else {
            return sql;
        }
    }

    // Replaces the placeholder of each aggregate IN value by one placeholder per element.
    private String expandPlaceholders(String sql, List<SqlValue> values) {

        StringBuilder builder = new StringBuilder();
        // split drops trailing empty strings, so SQL ending in "?" yields one segment per
        // placeholder, and trailing text yields one extra segment with no placeholder after it;
        // the i-th segment is followed by the i-th value's placeholder, which assumes one value
        // per "?".
        String[] expressions = sql.split("\\?");
        for (int i = 0, len = expressions.length; i < len; i++) {
            String expression = expressions[i];
            builder.append(expression);

            // Segments beyond the value list are copied without a placeholder.
            if (i < values.size()) {

                SqlValue sqlValue = values.get(i);

                if (sqlValue.getSourceType().isAggregateValue()
                        && sqlValue.getSqlParameterMode().isInParameter()) {

                    try {
                        // The element count comes from the value read as an attribute, whatever
                        // source type is configured; an empty array produces no placeholder at
                        // all.
                        Object objValue = Identify.getValueObject(ValueType.ATTRIBUTE, sqlValue.getSourceName(), funnel, state);
                        int numValues = valueCount(objValue);
                        String columnName = columnNameBefore(expression);
                        String connectorOperator = connectorFor(expression);
                        // After a comparison the column is repeated: "WHERE id = " with three
                        // elements gives "WHERE id = ? OR id = ? OR id = ?"; inside a list the
                        // separator is ", ".
                        for (int j = 0; j < numValues; j++) {
                            if (j > 0) {
                                if (StringUtils.isEmpty(connectorOperator)) {
                                    builder.append(", ");
                                } else {
                                    builder.append(connectorOperator);
                                }
                                builder.append(columnName);
                            }
                            builder.append('?');
                        }
                    } catch (ProcessException ignored) {
                        // an unresolvable value leaves no placeholder
                    }
                } else {
                    builder.append("?");
                }
            }
        }
        return builder.toString();
    }

    // " OR " when the placeholder follows a comparison, "" when it sits in a list.
    static String connectorFor(String expression) {
        // Scans backwards from the placeholder, so whichever of '(' and '=' is nearest decides; "x
        // = 1 AND y IN (" gives "" because the '(' is met first.
        for (int i = expression.length() - 1; i >= 0; i--) {
            char c = expression.charAt(i);
            if (c == '(') {
                break;
            } else if (c == '=') {
                return " OR ";
            }
        }
        return "";
    }

    // Returns the trailing "column =" part of the expression, or "" if there is none.
    static String columnNameBefore(String expression) {
        // Works backwards: the first '=' fixes the end of the result at the end of the segment,
        // then non-space characters are gathered until a '(' or ',' or a space after them is
        // reached.
        int l = expression.length() - 1;
        int nameEnd = 0, nameStart = 0;
        boolean hadValue = false;
        for (int i = l; i >= 0; i--) {
            char c = expression.charAt(i);
            // A '(' met before any '=' means the placeholder sits in a list, so no name is taken.
            if (c == '(' && nameEnd == 0) {
                break;
            }
            // nameEnd is the full length, so the result keeps the operator and spaces: "WHERE id =
            // " yields "id = ", which expandPlaceholders puts before each extra '?'.
            if (c == '=') {
                nameEnd = expression.length();
                continue;
            }
            if (nameEnd > 0) {
                // Spaces between the name and '=' are skipped until hadValue is set; "(id = "
                // stops at the '(' and also yields "id = ".
                if (c == '(' || c == ',' || hadValue && Character.isWhitespace(c)) {
                    nameStart = i + 1;
                    break;
                } else if (!Character.isWhitespace(c)) {
                    hadValue = true;
                }
            }
        }
        // With no '=' in the segment nameEnd stays 0 and the result is empty.
        return nameEnd > nameStart ? expression.substring(nameStart, nameEnd) : "";
    }

    /**
     * Element count of an aggregate value: a String counts its commas plus one ("a,b,c" gives 3),
     * an array its length, anything else 1.
     */
    private int valueCount(Object objValue) {
        if (objValue instanceof String) {
            return StringUtils.countChar((String) objValue, ',') + 1;
        } else if (objValue instanceof Object[]) {
            return ((Object[]) objValue).length;
        }
        return 1;
    }

    private boolean hasAggregateValue(List<SqlValue> sqlValues) {
        return sqlValues.stream().anyMatch(v -> v.getSourceType().isAggregateValue());
    }

    /**
     * Binds values in the order of source.getSqlValues, with vIndex as the 1-based JDBC position
     * that must track the placeholders written by getSql.
     */
    @SuppressWarnings("unchecked")
    @Override
    public final void bindParameters(PreparedStatement preparedStatement) throws SQLException {
        List<SqlValue> sqlValues = source.getSqlValues();
        int vIndex = 1;
        for (SqlValue sqlValue : sqlValues) {
            int jdbcType = toJdbcType(sqlValue.getSqlType());
            SqlParameterMode paramMode = sqlValue.getSqlParameterMode();
            // Aggregate values advance vIndex themselves while binding, so the shared increment at
            // the end is turned off for them.
            boolean advanceIndex = true;
            if (paramMode.isInParameter()) {
                String sourceName = sqlValue.getSourceName();
                ValueType sourceType = sqlValue.getSourceType();
                try {
                    Object objValue = resolveValue(sourceType, sourceName);
                    if (sourceType.isAggregateValue()) {
                        advanceIndex = false;
                        if (objValue instanceof String) {
                            // Each comma-separated element takes its own position, so "a,b,c"
                            // occupies three.
                            String[] strValue = ((String) objValue).split(",");
                            for (String v : strValue) {
                                preparedStatement.setObject(vIndex++, v, jdbcType);
                            }
                        } else if (objValue instanceof Object[]) {
                            for (Object v : (Object[]) objValue) {
                                preparedStatement.setObject(vIndex++, v, jdbcType);
                            }
                        } else {
                            preparedStatement.setObject(vIndex++, objValue, jdbcType);
                        }
                    } else {
                        preparedStatement.setObject(vIndex, objValue, jdbcType);
                    }
                } catch (ProcessException e) {
                    // A failed aggregate had no placeholder written by expandPlaceholders, so it
                    // takes no position; a failed single value still takes its position so later
                    // values keep theirs.
                    advanceIndex = !sourceType.isAggregateValue();
                    LOG.warning("TASK_QUERY_DATA_SOURCE_ERROR", sourceName, e);
                }
            }
            // OUT parameters are registered only on a CallableStatement; for an IN/OUT single
            // value this is the position it was bound at, and outputNames keeps the name for
            // setOutputParameters.
            if (paramMode.isOutParameter() && (preparedStatement instanceof CallableStatement)) {
                ((CallableStatement) preparedStatement).registerOutParameter(vIndex, jdbcType);
                outputNames.put(vIndex, sqlValue.getOutputName());
            }
            if (advanceIndex) {
                vIndex++;
            }
        }
    }

    /**
     * In backward-compatible mode values come from Identify.getValue; otherwise the object form is
     * used and a RawValue is reduced to its toString text.
     */
    private Object resolveValue(ValueType sourceType, String sourceName) throws ProcessException {
        Object objValue;
        if (source.isBackwardCompatible()) {
            objValue = Identify.getValue(sourceType, sourceName, funnel, state);
        } else {
            objValue = Identify.getValueObject(sourceType, sourceName, funnel, state);
            if (objValue instanceof RawValue) {
                objValue = objValue.toString();
            }
        }
        return objValue;
    }

    /**
     * Maps the configured type to a JDBC type code; 2012 is java.sql.Types.REF_CURSOR, replaced by
     * the Oracle code only for Oracle databases.
     */
    private int toJdbcType(SqlType sqlType) {
        int type = sqlType.getSqlTypeId();

        // Oracle uses its own type code for REF_CURSOR
        if (2012 == type && getPolicy().getDatabaseType().isOracle()) {
            type = -10;
        }

        return type;
    }

    /**
     * Called once per result set and also for cursor OUT values; each call adds one entry to the
     * list for the output type and returns the row count, while NONE leaves the rows to the
     * superclass.
     */
    @Override
    public final int consumeRows(ResultSet rs) throws SQLException {
        QueryDataSourceOutputType outputType = source.getOutputType();
        switch (outputType) {
            case XML:
                return collectXmlRows(rs);
            case JSON:
                return collectJsonRows(rs);
            case ATTRIBUTES:
                return collectAttributeRows(rs);
            case NONE:
                return super.consumeRows(rs);
            default:
                throw new IllegalStateException("Unsupported Operation: " + outputType);
        }
    }

    /**
     * One row with column ID = 1 gives "<ResultSet><Row><ID>1</ID></Row></ResultSet>"; cell text
     * is markup-escaped and an empty result set gives "<ResultSet></ResultSet>".
     */
    private final int collectXmlRows(ResultSet rs) throws SQLException {
        final StringBuilder resultSetOutput = new StringBuilder();
        resultSetOutput.append("<ResultSet>");

        ResultSetMetaData metaData = rs.getMetaData();
        int columns = metaData.getColumnCount();

        int rowNumber = 0;
        boolean normalizeColumnNames = source.isNormalizeColumnNames();

        while (rs.next()) {
            rowNumber++;
            resultSetOutput.append("<Row>");
            for (int column = 1; column <= columns; column++) {
                String columnName = metaData.getColumnName(column);
                columnName = applyNameCase(columnName, normalizeColumnNames);
                resultSetOutput.append("<").append(columnName).append(">");
                // Backward-compatible mode uses getString; otherwise toStringValue turns NULL into
                // "" and encodes BLOBs as Base64.
                String o = (source.isBackwardCompatible()) ? rs.getString(column) : toStringValue(rs.getObject(column));
                resultSetOutput.append(XmlUtils.escapeMarkup(o));
                resultSetOutput.append("</").append(columnName).append(">");
            }
            resultSetOutput.append("</Row>");
        }

        resultSetOutput.append("</ResultSet>");
        xmlResultSets.add(resultSetOutput.toString());
        return rowNumber;
    }

    /**
     * Produces {"ResultSet":{"Row":[{...}, ...]}} with one object per row keyed by column name.
     */
    private final int collectJsonRows(ResultSet rs) throws SQLException {
        final JSONObject resultSetOutput = new JSONObject();
        final JSONArray rowsArray = new JSONArray();

        ResultSetMetaData metaData = rs.getMetaData();
        int columns = metaData.getColumnCount();

        int rowNumber = 0;
        boolean normalizeColumnNames = source.isNormalizeColumnNames();
        try {
            JSONObject rsDetails = new JSONObject();
            resultSetOutput.put("ResultSet", rsDetails);
            rsDetails.put("Row", rowsArray);
            while (rs.next()) {
                rowNumber++;
                JSONObject rowObject = new JSONObject();
                // The row object is attached before it is filled; the array holds that object, so
                // the later puts appear in the output.
                rowsArray.put(rowObject);
                for (int column = 1; column <= columns; column++) {
                    String columnName = metaData.getColumnName(column);
                    columnName = applyNameCase(columnName, normalizeColumnNames);
                    // Outside backward-compatible mode values keep their JDBC type; a NULL stays
                    // null, and org.json's put with a null value leaves the key out of that row.
                    Object o = (source.isBackwardCompatible()) ? rs.getString(column) : rawValue(rs.getObject(column));
                    rowObject.put(columnName, o);
                }
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        jsonResultSets.add(resultSetOutput);
        return rowNumber;
    }

    /**
     * Converts a cell for XML: null to "", a BLOB to Base64 of all its bytes, a CLOB to its full
     * text, anything else to toString.
     */
    private String toStringValue(Object o) throws SQLException {
        if (o == null) {
            return "";
        } else if (o instanceof Blob) {
            Blob blobValue = (Blob) o;
            return Base64Codec.encodeToString(blobValue.getBytes(1L, (int) blobValue.length()));
        } else if (o instanceof Clob) {
            Clob clobValue = (Clob) o;
            return clobValue.getSubString(1L, (int) clobValue.length());
        } else {
            return o.toString();
        }
    }

    /**
     * Lower-cases column names when the source asks for normalized names; otherwise they stay as
     * the driver reports them.
     */
    private String applyNameCase(String label, boolean toLowerCase) {
        if (toLowerCase) {
            return label.toLowerCase();
        }
        return label;
    }

    /**
     * Turns rows into columns: columns A and B with rows (1,x) and (2,y) give {A=[1,2], B=[x,y]}.
     * Rows are counted even when not stored.
     */
    private final int collectAttributeRows(ResultSet rs) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        int columns = metaData.getColumnCount();

        int rowNumber = 0;
        Map<String, List<Object>> storingMap = new LinkedHashMap<>();
        // The map is added before reading, so an empty result set still takes a slot in
        // attributeResultSets.
        attributeResultSets.add(storingMap);

        boolean firstRow = true;
        while (rs.next()) {
            rowNumber++;
            // In single-result-set compatibility mode only the first row's values are kept.
            if (firstRow || !source.isSingleResultSetCompatibilityMode()) {
                for (int column = 1; column <= columns; column++) {
                    String label = columnLabel(metaData, column);
                    Object o = source.isBackwardCompatible() ? rs.getString(column) : rawValue(rs.getObject(column));
                    // Columns sharing a label append to one list, so their values interleave.
                    List<Object> labelList = storingMap.computeIfAbsent(label, k -> new ArrayList<>());
                    labelList.add(o);
                }
            }
            firstRow = false;
        }
        return rowNumber;
    }

    /**
     * In single-result-set compatibility mode the label is "table.column" when the driver reports
     * a table name; otherwise it is the bare column name.
     */
    private String columnLabel(ResultSetMetaData metaData, int column) throws SQLException {
        String label;
        String colName = metaData.getColumnName(column);
        String tableName = metaData.getTableName(column);
        if (source.isSingleResultSetCompatibilityMode() && !StringUtils.isEmpty(tableName)) {
            label = tableName + "." + colName;
        } else {
            label = colName;
        }
        return label;
    }

    /**
     * Like toStringValue but keeps types for JSON and attributes: a BLOB becomes its byte array, a
     * CLOB its text, and null stays null.
     */
    private Object rawValue(Object o) throws SQLException {
        if (o instanceof Blob) {
            Blob blobValue = (Blob) o;
            return blobValue.getBytes(1L, (int) blobValue.length());
        } else if (o instanceof Clob) {
            Clob clobValue = (Clob) o;
            return clobValue.getSubString(1L, (int) clobValue.length());
        } else {
            return o;
        }
    }

    /**
     * Publishes what consumeRows and setOutputParameters gathered, so it must run after both; NONE
     * publishes nothing.
     */
    @Override
    public final void release() {
        QueryDataSourceOutputType outputType = source.getOutputType();
        switch (outputType) {
            case XML:
                writeXmlOutput(funnel);
                break;
            case JSON:
                writeJsonOutput(funnel);
                break;
            case ATTRIBUTES:
                storeAttributes(state);
                break;
            case NONE:
                break;
            default:
                throw new IllegalStateException("Unsupported output type: " + outputType);
        }
    }

    /**
     * Compatibility mode writes only the first result set and drops output parameters; otherwise
     * all are wrapped as
     * <QueryDataOutput><OutputParameters>...</OutputParameters><ResultSets>...</ResultSets></QueryDataOutput>.
     * The text goes to the funnel as UTF-8 bytes.
     */
    private final void writeXmlOutput(DataFunnel funnel) {
        String output;
        if (source.isSingleResultSetCompatibilityMode()) {
            output = xmlResultSets.isEmpty() ? "<ResultSet></ResultSet>" : xmlResultSets.get(0);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("<QueryDataOutput>");

            builder.append("<OutputParameters>");
            for (Map.Entry<String, String> e : outputParameters.entrySet()) {
                String label = e.getKey();
                String value = e.getValue();
                builder.append("<").append(label).append(">");
                builder.append(XmlUtils.escapeMarkup(value));
                builder.append("</").append(label).append(">");
            }
            builder.append("</OutputParameters>");

            builder.append("<ResultSets>");
            for (String xmlResultSet : xmlResultSets) {
                builder.append(xmlResultSet);
            }
            builder.append("</ResultSets>");

            builder.append("</QueryDataOutput>");
            output = builder.toString();
        }
        byte[] bytes = StringUtils.getUtf8Bytes(output);
        funnel.setBytes(bytes);
    }

    /**
     * Follows the same rules as writeXmlOutput; the full form is
     * {"QueryDataOutput":{"OutputParameter":[{"name":"value"}, ...],"ResultSets":[...]}}.
     */
    private final void writeJsonOutput(DataFunnel funnel) {
        JSONObject out;
        if (source.isSingleResultSetCompatibilityMode()) {
            if (jsonResultSets.isEmpty()) {
                // No result set: the same form as an empty one, as the XML output writes it.
                try {
                    out = new JSONObject().put("ResultSet", new JSONObject().put("Row", new JSONArray()));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {
                out = jsonResultSets.get(0);
            }
        } else {
            out = new JSONObject();
            try {
                JSONObject detailsObject = new JSONObject();
                out.put("QueryDataOutput", detailsObject);

                // Each output parameter is its own single-key object in the array, in the order of
                // outputParameters.
                JSONArray paramsArray = new JSONArray();
                detailsObject.put("OutputParameter", paramsArray);
                for (Map.Entry<String, String> e : outputParameters.entrySet()) {
                    String label = e.getKey();
                    String value = e.getValue();
                    JSONObject ps = new JSONObject();
                    ps.put(label, value);
                    paramsArray.put(ps);
                }

                JSONArray rsArray = new JSONArray();
                detailsObject.put("ResultSets", rsArray);
                jsonResultSets.forEach(rsArray::put);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        funnel.setJson(out);
    }

    /**
     * Output parameters are stored first under their names, then the result set cells.
     */
    private final void storeAttributes(ProcessState state) {

        outputParameters.forEach((key,value) -> storeAttribute(state, key, value));

        int index = 0;
        List<String> resultSetPrefixList = source.getAttributeResultSetPrefixList();
        for (Map<String, List<Object>> resultSetMap : attributeResultSets) {
            // Compatibility mode stores only the first result set.
            if (source.isSingleResultSetCompatibilityMode() && index > 0) {
                break;
            }
            String rsNumberPrefix = prefixAt(resultSetPrefixList, index++);
            for (Map.Entry<String, List<Object>> columnMap : resultSetMap.entrySet()) {
                String columnName = columnMap.getKey();
                List<Object> columnList = columnMap.getValue();
                for (int i = 0; i < columnList.size(); i++) {
                    // Without compatibility mode keys are indexed by row: prefix "RS1_", column
                    // ID, row 0 gives "RS1_ID[0]"; with it the bare label is used, and only the
                    // first row was collected.
                    String key = source.isSingleResultSetCompatibilityMode() ? columnName : rsNumberPrefix + columnName + "[" + i + "]";
                    Object value = columnList.get(i);
                    storeAttribute(state, key, value);
                }
            }
        }
    }

    /**
     * Chooses the key prefix by result set position; an empty list or compatibility mode gives "".
     */
    private String prefixAt(List<String> resultSetPrefixList, int index) {
        String rsNumberPrefix;
        if (source.isSingleResultSetCompatibilityMode() || resultSetPrefixList.isEmpty()) {
            rsNumberPrefix = "";
        } else {
            // Result sets beyond the end of the list reuse its last prefix: with ["A_","B_"] the
            // third result set also gets "B_".
            rsNumberPrefix = resultSetPrefixList.get(Math.min(index, resultSetPrefixList.size() - 1));
        }
        return rsNumberPrefix;
    }

    /**
     * Sets one attribute and, at fine level, logs its name with the value shortened in the middle
     * to LOG_VALUE_LENGTH characters.
     */
    private static void storeAttribute(ProcessState state, String attrName, Object value) {
        state.setAttribute(attrName, value);
        if (LOG.isFineEnabled()) {
            String valueString = value == null ? null : StringUtils.abbreviateMiddle(value.toString(), LOG_VALUE_LENGTH);
            LOG.fine("TASK_QUERY_DATA_SOURCE_STORING_ATTRIBUTE", new String[]{attrName, valueString});
        }
    }

    /**
     * Receives OUT values keyed by JDBC position and names them through outputNames, which only
     * bindParameters fills, so binding must come first.
     */
    @Override
    public void setOutputParameters(Map<Integer, Object> callableStatementOutputs) {
        super.setOutputParameters(callableStatementOutputs);
        for (Map.Entry<Integer, Object> e : callableStatementOutputs.entrySet()) {
            int index = e.getKey();
            Object value = e.getValue();
            String strValue = value == null ? "" : value.toString();
            // The key is the JDBC position under which the OUT parameter was registered.
            String outputName = outputNames.get(index);
            // A cursor is read as another result set through consumeRows and closed afterwards; a
            // read failure is printed and the remaining outputs are still handled.
            if (value instanceof ResultSet) {
                try (ResultSet resultSet = (ResultSet) value) {
                    consumeRows(resultSet);
                } catch (SQLException e1) {
                    e1.printStackTrace();
                }
            } else if (!StringUtils.isEmpty(outputName)) {
                // Only positions registered with a non-empty output name are kept; a null value is
                // stored as "".
                outputParameters.put(outputName, strValue);
            }
        }
    }

    /**
     * This and hasReturnValue only report the settings of the source.
     */
    @Override
    public final boolean isProcedureCall() {
        return source.isProcedureCall();
    }

    @Override
    public final boolean hasReturnValue() {
        return source.isProcedureCallWithReturnValue();
    }

}
