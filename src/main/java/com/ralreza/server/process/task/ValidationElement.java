/*
 * Pairs one XPath expression with a flag saying whether its value is URL-decoded, and renders both
 * as display entries under a caller-given prefix.
 */
package com.ralreza.server.process.task;

import com.ralreza.annotation.ManagedOperation;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.LogUtils;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

@ManagedOperation
public class ValidationElement
{
  public static final TypedLogger LW = LoggingManager.getInstance().getSystemLogger();

  private XPath _xpath;
  private boolean _urlDecode;

  public ValidationElement() {}

  public ValidationElement(XPath xpath)
  {
    setXPath(xpath);
  }

  public XPath getXPath()
  {
    return _xpath;
  }

  public void setXPath(XPath xpath)
  {
    _xpath = xpath;
  }

  public final boolean isUrlDecode()
  {
    return _urlDecode;
  }

  public final void setUrlDecode(boolean urlDecode)
  {
    _urlDecode = urlDecode;
  }

  /**
   * The XPath must be non-null. Keys keep their insertion order, and the URL-decode key is the
   * prefix, a space, then the label, so the prefix "1. " gives "1.  " followed by the label.
   */
  public Map<String, String> getDisplayParameterMap(final String prefix)
  {
    final Map<String, String> map = new LinkedHashMap<>();

    map.putAll(_xpath.getDisplayParameterMap(prefix));

    map.put(prefix + " " + ResourceBundleWrapper.LOGGING.getString("TASK_VALIDATION_URL_DECODE"), LogUtils.yesNo(isUrlDecode()));

    return map;
  }
}
