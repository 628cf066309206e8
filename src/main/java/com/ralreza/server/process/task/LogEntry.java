/*
 * Names one value a Log task writes: the kind of source, from the ValueType list of identify
 * conditions, and the source name. The class holds these two settings, renders them as a display
 * line and copies itself.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value a {@link Log} task writes into its message: its type and name (a header, parameter,
 * attribute and so on). Passwords are never written.
 */
public final class LogEntry implements Cloneable
{
    /**
     * Defaults to a header with an empty name.
     */
    private ValueType _sourceType = ValueType.HEADER;
    private String _sourceName = "";

    public LogEntry()
    {
    }

    public LogEntry(ValueType sourceType, String sourceName)
    {
        _sourceType = sourceType;
        // Both arguments are stored as given, with no null check.
        _sourceName = sourceName;
    }

    public ValueType getSourceType()
    {
        return _sourceType;
    }

    public void setSourceType(ValueType sourceType)
    {
        _sourceType = sourceType;
    }

    public String getSourceName()
    {
        return _sourceName;
    }

    public void setSourceName(String sourceName)
    {
        _sourceName = sourceName;
    }

    /**
     * The prefix goes in front of every label.
     */
    public Map<String, String> getDisplayParameterMap(String prefix)
    {
        Map<String, String> map = new LinkedHashMap<>();
        // The line is the type and the name joined by a space, for example "HEADER Host"; unlike
        // the identify condition, nothing is masked here.
        map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_LOG_ENTRY"), _sourceType + " " + _sourceName);
        return map;
    }

    @Override
    public LogEntry clone()
    {
        try
        {
            // A shallow copy suffices, as the fields are an enum and a String.
            return (LogEntry) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }
}
