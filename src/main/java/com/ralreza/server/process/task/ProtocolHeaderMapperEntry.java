/*
 * A settings bean for one mapping: the source value type and name, the target type and name, and
 * an on switch. New mappings are header to header with empty names and switched on.
 * getDisplayParameterMap turns the mapping into labelled text and hides the source when its type
 * is a password. clone makes a shallow copy.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One mapping of a {@link ProtocolHeaderMapper} task: the value read from the source (its type
 * and name) and where it is written (the target type and name), and whether the mapping is on.
 */
public final class ProtocolHeaderMapperEntry implements Cloneable
{
    /**
     * A new mapping is on until it is switched off.
     */
    private boolean _enabled = true;
    private ValueType _sourceType = ValueType.HEADER;
    private String _sourceName = "";
    private ValueType _targetType = ValueType.HEADER;
    private String _targetName = "";

    public boolean isEnabled()
    {
        return _enabled;
    }

    public void setEnabled(boolean enabled)
    {
        _enabled = enabled;
    }

    public ValueType getSourceType()
    {
        return _sourceType;
    }

    public void setSourceType(ValueType sourceType)
    {
        _sourceType = sourceType;
    }

    /**
     * @return the name of the source value, or the value itself for a constant
     */
    public String getSourceName()
    {
        return _sourceName;
    }

    public void setSourceName(String sourceName)
    {
        _sourceName = sourceName;
    }

    public ValueType getTargetType()
    {
        return _targetType;
    }

    public void setTargetType(ValueType targetType)
    {
        _targetType = targetType;
    }

    public String getTargetName()
    {
        return _targetName;
    }

    public void setTargetName(String targetName)
    {
        _targetName = targetName;
    }

    /**
     * The prefix goes in front of every label. A password source is not shown.
     */
    public Map<String, String> getDisplayParameterMap(String prefix)
    {
        Map<String, String> map = new LinkedHashMap<>();
        // When the source type is a password kind, the source name is masked. A null source type
        // counts as not hidden rather than throwing.
        boolean hidden = _sourceType != null && _sourceType.isPassword();
        map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MAP_HDR_SOURCE"),
                _sourceType + " " + (hidden ? "********" : _sourceName));
        // The target is always shown in full, because only the source can be a password.
        map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MAP_HDR_TARGET"), _targetType + " " + _targetName);
        map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MAP_HDR_ENABLED"), LogUtils.yesNo(_enabled));
        return map;
    }

    @Override
    public ProtocolHeaderMapperEntry clone()
    {
        try
        {
            // A shallow copy of booleans, Strings and ValueType references. The catch cannot run,
            // because the class implements Cloneable.
            return (ProtocolHeaderMapperEntry) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            throw new UnsupportedOperationException(e.getMessage());
        }
    }
}
