/*
 * Describes one "?" marker of a statement as a small mutable bean. The source fields apply when
 * the mode binds a value in, the output name applies when it reads one out, and the SQL type
 * applies in both cases. getDisplayParameterMap turns the settings into labelled rows for display
 * and masks password sources. Defaults are a constant source, the VARCHAR type and the IN mode.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The value of one parameter marker ("?") of a {@link QueryDataSource} task: where an IN value
 * comes from (source type and name), the SQL type it is bound as, the parameter mode, and the
 * attribute an OUT value is stored in.
 */
public final class SqlValue implements Cloneable {
    /**
     * Together with _sourceName, says where an IN value is taken from; it is ignored for OUT.
     */
    private ValueType _sourceType = ValueType.CONSTANT;
    private String _sourceName = "";
    private SqlType _sqlType = SqlType.VARCHAR;
    private SqlParameterMode _sqlParameterMode = SqlParameterMode.IN;
    private String _outputName = "";
    private boolean _markedToBeSaved;

    public ValueType getSourceType() {
        return _sourceType;
    }

    public void setSourceType(ValueType sourceType) {
        _sourceType = sourceType;
    }

    public String getSourceName() {
        return _sourceName;
    }

    public void setSourceName(String sourceName) {
        // Stored as given; unlike the type and mode setters, null is not replaced by a default.
        _sourceName = sourceName;
    }

    public SqlType getSqlType() {
        return _sqlType;
    }

    public void setSqlType(SqlType sqlType) {
        // A null type falls back to VARCHAR, so getSqlType never returns null.
        _sqlType = sqlType == null ? SqlType.VARCHAR : sqlType;
    }

    public SqlParameterMode getSqlParameterMode() {
        return _sqlParameterMode;
    }

    public void setSqlParameterMode(SqlParameterMode sqlParameterMode) {
        // A null mode falls back to IN, so the display code can always ask the mode for its
        // direction.
        _sqlParameterMode = sqlParameterMode == null ? SqlParameterMode.IN : sqlParameterMode;
    }

    /**
     * @return the name of the attribute an OUT value is stored in
     */
    public String getOutputName() {
        return _outputName;
    }

    public void setOutputName(String outputName) {
        _outputName = outputName;
    }

    /**
     * @return true if the value was changed while loading, so its task must be saved again
     */
    public boolean isMarkedToBeSaved() {
        return _markedToBeSaved;
    }

    public void setMarkedToBeSaved(boolean markedToBeSaved) {
        _markedToBeSaved = markedToBeSaved;
    }

    /**
     * The prefix goes in front of every label.
     */
    public Map<String, String> getDisplayParameterMap(String prefix) {
        // A LinkedHashMap keeps the rows in the order value, SQL type, mode.
        Map<String, String> map = new LinkedHashMap<>();
        // IN and INOUT show the source, such as "CONSTANT abc", with the name replaced by eight
        // asterisks when the source type is a password; OUT shows the output name.
        map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_QUERY_DATA_SOURCE_VALUE"),
                _sqlParameterMode.isInParameter() ? _sourceType + " " + (_sourceType != null && _sourceType.isPassword() ? "********" : _sourceName)
                        : _outputName);
        map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_QUERY_DATA_SOURCE_SQL_TYPE"), _sqlType.name());
        map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_QUERY_DATA_SOURCE_MODE"), _sqlParameterMode.name());
        return map;
    }

    @Override
    public SqlValue clone() {
        try {
            // A shallow copy is enough, since the fields are strings, enum constants and a
            // boolean, and the ValueType reference is shared.
            return (SqlValue) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }
}
