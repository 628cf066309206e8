/*
 * A settings bean for one regex-policy check. The fields start as enabled, header type, empty
 * names and not required, and each is changed through its own setter. getDisplayParameterMap turns
 * the current settings into labelled text. clone and toString copy or describe the settings and
 * never check or change them.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One check of a {@link Match} task: the regex filter policy applied to a value of the request
 * (a header, parameter or attribute by name, or the document, its elements, the query or the
 * attachments), whether the check is on, and whether the value must be present.
 */
public final class MatchHeaderFilter implements Cloneable
{
	/**
	 * A new check is on until it is switched off.
	 */
	private boolean _enabled = true;
	private ValueType _filterType = ValueType.HEADER;
	private String _headerName = "";
	private String _policyName = "";
	/**
	 * Defaults to false, so a missing value does not fail the check unless it is asked to.
	 */
	private boolean _required;

	public boolean isEnabled()
	{
		return _enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this._enabled = enabled;
	}

	/**
	 * @return the kind of value the policy is applied to
	 */
	public ValueType getFilterType()
	{
		return _filterType;
	}

	public void setFilterType(ValueType filterType)
	{
		this._filterType = filterType;
	}

	/**
	 * @return the name of the header, parameter or attribute; unused for whole-content types
	 */
	public String getHeaderName()
	{
		return _headerName;
	}

	public void setHeaderName(String headerName)
	{
		this._headerName = headerName;
	}

	@DependsOn(type = RegexFilterPolicy.class)
	public String getPolicyName()
	{
		return _policyName;
	}

	public void setPolicyName(String policyName)
	{
		this._policyName = policyName;
	}

	/**
	 * @return true if a missing value is a failed check
	 */
	public boolean isRequired()
	{
		return _required;
	}

	public void setRequired(boolean required)
	{
		this._required = required;
	}

	/**
	 * The prefix goes in front of every label.
	 */
	public Map<String, String> getDisplayParameterMap(String prefix)
	{
		// A LinkedHashMap keeps the entries in the order they are put: type, name, policy,
		// required, enabled.
		Map<String, String> displayParameterMap = new LinkedHashMap<String, String>();
		// Each label is looked up in the LOGGING bundle and prefixed. String.valueOf prints "null"
		// for a null type rather than throwing.
		displayParameterMap.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_FILTER_TYPE"),
			String.valueOf(this.getFilterType()));
		displayParameterMap.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_FILTER_NAME"),
			this.getHeaderName());
		displayParameterMap.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_FILTER_POLICY"),
			this.getPolicyName());
		displayParameterMap.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_FILTER_REQUIRED"),
			LogUtils.yesNo(this.isRequired()));
		displayParameterMap.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_FILTER_ENABLED"),
			LogUtils.yesNo(this.isEnabled()));
		return displayParameterMap;
	}

	@Override
	public MatchHeaderFilter clone()
	{
		try
		{
			// A shallow copy. The fields are booleans, Strings and one ValueType reference, so the
			// copy shares only those references.
			return (MatchHeaderFilter) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// The class implements Cloneable, so super.clone does not throw here. The catch exists
			// only because the exception is checked.
			throw new UnsupportedOperationException(e.getMessage());
		}
	}

	@Override
	public String toString()
	{
		// Shows only type, name and policy. The enabled and required flags are left out.
		return "MatchHeaderFilter [" + this.getFilterType() + " " + this.getHeaderName() + " -> " + this.getPolicyName() + "]";
	}
}
