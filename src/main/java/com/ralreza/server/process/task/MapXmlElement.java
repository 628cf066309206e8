package com.ralreza.server.process.task;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The mapping element points to a sub-tree of the document via an XPath query expression
 * and names the header or attribute the selected value is mapped to.
 */
@ManagedOperation
public class MapXmlElement
{
  public static final TypedLogger LW = LoggingManager.getInstance().getSystemLogger();

  /** The target. */
  private String _target = "";

  /** The xpath. */
  private XPath _xpath;

  /** The include node. */
  private boolean _includeNode;

  /** The required. */
  private boolean _required = true;

  /**
   * Instantiates a new map xml element.
   *
   * @param target the header name or attribute name
   * @param xpath the XPath object that links to a source text or attribute
   * @param includeNode true if subtree is included when attaching to output
   * @param required false if mapping should be ignored silently
   */
  public MapXmlElement(String target, XPath xpath, boolean includeNode, boolean required) {
    setTarget(target);
    _xpath = xpath;
    _includeNode = includeNode;
    _required = required;
  }

  /**
   * Instantiates a new map xml element required w/o subtrees
   */
  public MapXmlElement() {
    super();
  }

  /**
   * Gets the header name.
   *
   * @return the header
   */
  public String getTarget() {
    return _target;
  }

  /**
   * Sets the header name.
   *
   * @param target the target header or attribute name
   */
  public void setTarget(String target) {
    _target = target;
  }

  /**
   * Sets the target; same as {@link #setTarget(String)}.
   *
   * @param header the new header
   */
  public void setHeader(String header) {
    // Writes the same field as setTarget, so the last call wins.
    _target = header;
  }

  /**
   * Gets the xpath.
   *
   * @return the xpath
   */
  public XPath getXPath() {
    return _xpath;
  }

  /**
   * Sets the XPath to an XML text or sub-tree.
   *
   * @param xpath the new xpath
   */
  public void setXPath(XPath xpath) {
    _xpath = xpath;
  }

  /**
   * Sets whether to map the whole subtree.
   *
   * @param includeNode the new include node
   */
  public void setIncludeNode(boolean includeNode) {
    _includeNode = includeNode;
  }

  /**
   * Checks if is include node.
   *
   * @return true, if is include node
   */
  public boolean isIncludeNode() {
    return _includeNode;
  }

  public void setRequired(boolean required) {
    _required = required;
  }

  public boolean isRequired() {
    return _required;
  }

  /**
   * Gets the display parameter map.
   *
   * @param prefix the prefix
   * @param valueType the value type
   *
   * @return the display parameter map
   */
  public Map<String, String> getDisplayParameterMap(String prefix, ValueType valueType) {
    // LinkedHashMap keeps the display order: XPath entries first, then include subtree, required,
    // and the target. Unlike MapToDocElement, the prefix is not trimmed.
    final Map<String, String> params = new LinkedHashMap<>(_xpath.getDisplayParameterMap(prefix));
    params.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MAPXML_INCLUDE_SUBTREE"), LogUtils.yesNo(isIncludeNode()));
    params.put(prefix + ResourceBundleWrapper.LOGGING.getString("TASK_MAPXML_REQUIRED"), LogUtils.yesNo(isRequired()));
    // The key is the value type behind the prefix, so each element contributes one target entry.
    params.put(prefix + valueType.toString(), getTarget());
    return params;
  }

  @Override
  public String toString() {
    return "MapXmlEl [" + getXPath() + " -> " + getTarget() + "]";
  }
}
