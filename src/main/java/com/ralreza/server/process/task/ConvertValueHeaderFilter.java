/*
 * Mutable, cloneable setting that names one value by type and name and says whether converting it
 * is on. By default it is an enabled header with an empty name. Its display map gives two labelled
 * entries.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value (a header, parameter or attribute by name) whose content a {@link ConvertXmlNode} task
 * converts, and whether the conversion is on.
 */
public final class ConvertValueHeaderFilter implements Cloneable
{
	private boolean _enabled = true;
	private ValueType _filterType = ValueType.HEADER;
	private String _headerName = "";

	public ConvertValueHeaderFilter()
	{
	}

	/**
	 * Leaves the filter enabled; both arguments are stored as given, null included.
	 */
	public ConvertValueHeaderFilter(ValueType filterType, String headerName)
	{
		_filterType = filterType;
		_headerName = headerName;
	}

	public boolean isEnabled()
	{
		return _enabled;
	}

	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
	}

	public ValueType getFilterType()
	{
		return _filterType;
	}

	public void setFilterType(ValueType filterType)
	{
		_filterType = filterType;
	}

	public String getHeaderName()
	{
		return _headerName;
	}

	public void setHeaderName(String headerName)
	{
		_headerName = headerName;
	}

	/**
	 * The prefix goes in front of every label.
	 */
	public Map<String, String> getDisplayParameterMap(String prefix)
	{
		Map<String, String> map = new LinkedHashMap<>();
		// The entry value is the filter type's string form, a space and the name, under the
		// prefixed label.
		map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_HEADER_FILTER"),
			_filterType + " " + _headerName);
		map.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_CONVERT_VALUE_HEADER_ENABLED"),
			LogUtils.yesNo(_enabled));
		return map;
	}

	@Override
	public ConvertValueHeaderFilter clone()
	{
		try
		{
			return (ConvertValueHeaderFilter) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot occur because the class implements Cloneable; the checked exception is
			// rethrown unchecked so callers need no catch.
			throw new UnsupportedOperationException(e.getMessage());
		}
	}
}
