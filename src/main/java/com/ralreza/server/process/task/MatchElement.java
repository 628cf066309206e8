/*
 * Pairs an XPath with the name of a regex filter policy; Match.matchElement selects nodes with the
 * XPath and checks their text against that policy.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.filter.RegexFilterPolicy;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

@ManagedOperation
public final class MatchElement
{
	public static final TypedLogger	logger	= LoggingManager.getInstance().getSystemLogger();

	private String					_policyName;
	private XPath					_xpath;


	/**
	 * Leaves the policy name null until setPolicyName is called.
	 */
	public MatchElement(XPath xpath)
	{
		super();

		this.setXPath(xpath);
	}


	public MatchElement(String policyName, XPath xpath)
	{
		super();

		this.setPolicyName(policyName);
		this.setXPath(xpath);
	}


	public MatchElement()
	{
		super();
	}


	@DependsOn(type=RegexFilterPolicy.class)
	public String getPolicyName()
	{
		return _policyName;
	}


	public void setPolicyName(String policyName)
	{
		this._policyName = policyName;
	}


	public XPath getXPath()
	{
		return _xpath;
	}


	public void setXPath(XPath xpath)
	{
		this._xpath = xpath;
	}


	/**
	 * Requires an XPath, whose entries come first; the policy name follows under the same prefix,
	 * such as "1. " as passed by Match.
	 */
	public Map<String, String> getDisplayParameterMap(String prefix)
	{
		Map<String, String> displayParameterMap = new LinkedHashMap<String, String>();

		// Add XPath
		displayParameterMap.putAll(this.getXPath().getDisplayParameterMap(prefix));

		// Add Policy Name
		displayParameterMap.put(prefix +
			ResourceBundleWrapper.LOGGING.getString("TASK_MATCH_ELEMENT_POLICY"),
			this.getPolicyName());

		return displayParameterMap;
	}


	/**
	 * Combines the XPath's own text and the policy name, as "MatchEl [<xpath> -> policyA]".
	 */
	@Override
	public String toString()
	{
		return "MatchEl [" + this.getXPath() + " -> " + this.getPolicyName() + "]";
	}
}
