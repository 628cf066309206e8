/*
 * Holds the prefix, name, namespace and node type of an XML node together with an XPath. It
 * renders these as labelled display entries in a fixed order.
 */
package com.ralreza.server.process.task;

import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

import com.ralreza.annotation.ManagedOperation;

@ManagedOperation
public class NodeElement
{
	public static final TypedLogger	logger	= LoggingManager.getInstance().getSystemLogger();

	private XPath					_xpath;
	private String					_name;
	private String					_prefix;
	private String					_namespace;
	/**
	 * Set to ELEMENT by the constructor; it must not be null when display entries are built,
	 * because its name() forms a resource key.
	 */
	private NodeType				_nodeType;


	public NodeElement()
	{
		super();

		_nodeType = NodeType.ELEMENT;
	}


	public final XPath getXpath()
	{
		return _xpath;
	}


	public final void setXpath(XPath xpath)
	{
		this._xpath = xpath;
	}


	public final String getName()
	{
		return _name;
	}


	public final void setName(String name)
	{
		this._name = name;
	}


	public final String getPrefix()
	{
		return _prefix;
	}


	public final void setPrefix(String prefix)
	{
		this._prefix = prefix;
	}


	public final String getNamespace()
	{
		return _namespace;
	}


	public final void setNamespace(String namespace)
	{
		this._namespace = namespace;
	}


	public NodeType getNodeType()
	{
		return _nodeType;
	}


	public void setNodeType(NodeType nodeType)
	{
		_nodeType = nodeType;
	}


	/**
	 * Each key is the prefix, a space, then the localized label, so a prefix of "1." gives "1. "
	 * plus the label. The node type's value is the text stored under "TASK_ADD_XML_NODE_TYPE_"
	 * plus its name, as in TASK_ADD_XML_NODE_TYPE_ATTRIBUTE. The XPath's entries come last and
	 * receive the prefix unchanged.
	 */
	public Map<String, String> getDisplayParameterMap(String prefix)
	{
		final Map<String, String> displayParameterMap = new LinkedHashMap<String, String>();

		// Add the prefix
		displayParameterMap.put(prefix + ' ' +
			ResourceBundleWrapper.LOGGING.getString("TASK_ADD_XML_PREFIX"),
			this.getPrefix());

		// Add the name
		displayParameterMap.put(prefix + ' ' +
			ResourceBundleWrapper.LOGGING.getString("TASK_ADD_XML_NAME"),
			this.getName());

		// Add the namespace
		displayParameterMap.put(prefix + ' ' +
			ResourceBundleWrapper.LOGGING.getString("TASK_ADD_XML_NAMESPACE"),
			this.getNamespace());

		// Add the node type
		displayParameterMap.put(prefix + ' ' +
			ResourceBundleWrapper.LOGGING.getString("TASK_ADD_XML_NODE_TYPE"),
			ResourceBundleWrapper.LOGGING.getString("TASK_ADD_XML_NODE_TYPE_" +
				_nodeType.name()));

		// Add the XPath
		displayParameterMap.putAll(_xpath.getDisplayParameterMap(prefix));

		return displayParameterMap;
	}
}
