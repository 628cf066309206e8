package com.ralreza.server.process.task;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Class MapToDocElement.
 */
@ManagedOperation
public class MapToDocElement
{
  public static final TypedLogger LW = LoggingManager.getInstance().getSystemLogger();

  /** The header. */
  private String _header;

  /** The xpath. */
  private XPath _xpath;

  /**
   * Instantiates a new map to doc element.
   */
  public MapToDocElement() {
    _header = "";
  }

  /**
   * Instantiates a new map to doc element.
   *
   * @param header the header
   * @param xpath the xpath
   */
  public MapToDocElement(String header, XPath xpath) {
    // Starts from "" but is overwritten by setHeader, so a null header is stored as null.
    _header = "";
    setHeader(header);
    setXPath(xpath);
  }

  /**
   * Gets the header.
   *
   * @return the header
   */
  public String getHeader() {
    return _header;
  }

  /**
   * Sets the header.
   *
   * @param header the new header
   */
  public void setHeader(String header) {
    _header = header;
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
   * Sets the xpath.
   *
   * @param xpath the new xpath
   */
  public void setXPath(XPath xpath) {
    _xpath = xpath;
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
    Map<String, String> params = new LinkedHashMap<>();
    // Password value types show a fixed mask instead of the header.
    params.put(prefix + valueType.toString(), valueType.isPassword() ? "********" : getHeader());

    // The value-type key keeps the prefix as given, e.g. "1. ". The XPath entries get the trimmed
    // form, e.g. "1.".
    String trimmed = prefix.trim();
    Map<String, String> subMap = _xpath.getDisplayParameterMap(trimmed);
    params.putAll(subMap);
    return params;
  }

  @Override
  public String toString() {
    return "MapToDoc [" + getXPath() + " -> " + getHeader() + "]";
  }
}
