/*
 * Collects one HTTP response as a mutable bean: the fetching code sets the body, headers and both
 * URLs, then callers read them. Header lookups walk the raw multi-value header map and keep one
 * value per name, the last one.
 */
package com.ralreza.web;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What came back from a URL: the body bytes, the response headers, and the URL asked for and the
 * one finally answered after redirects.
 */
public class HttpResult {
  private byte[] _bytes;
  private URL _originalUrl;
  private URL _finalUrl;
  /**
   * May map a null key, which is skipped by getHeaders; it stays null until setHeaderFields is
   * called, and then both lookups return nothing.
   */
  private Map<String, List<String>> _headerFields;

  public byte[] getBytes() {
    return _bytes;
  }

  public void setBytes(byte[] bytes) {
    _bytes = bytes;
  }

  public URL getOriginalUrl() {
    return _originalUrl;
  }

  public void setOriginalUrl(URL originalUrl) {
    _originalUrl = originalUrl;
  }

  public URL getFinalUrl() {
    return _finalUrl;
  }

  public void setFinalUrl(URL finalUrl) {
    _finalUrl = finalUrl;
  }

  public void setHeaderFields(Map<String, List<String>> headerFields) {
    _headerFields = headerFields;
  }

  /**
   * True when the answer came from another URL than the one asked for.
   */
  public boolean isRedirect() {
    // Compares the external string forms, not the URL objects, so the test never depends on how
    // URL.equals resolves hosts; a missing URL counts as no redirect.
    return _originalUrl != null && _finalUrl != null
        && !_originalUrl.toExternalForm().equals(_finalUrl.toExternalForm());
  }

  /**
   * The last value of the named header, the name compared without case, or null.
   */
  public String getHeaderField(String name) {
    String value = null;
    if (_headerFields != null && name != null) {
      // The loop does not stop at the first match, so when two keys differ only in case, the one
      // iterated last wins.
      for (Map.Entry<String, List<String>> e : _headerFields.entrySet()) {
        if (name.equalsIgnoreCase(e.getKey()) && e.getValue() != null && !e.getValue().isEmpty()) {
          value = e.getValue().get(e.getValue().size() - 1);
        }
      }
    }
    return value;
  }

  /**
   * The response headers with one value each (the last), the status line left out.
   */
  public Map<String, String> getHeaders() {
    Map<String, String> headers = new LinkedHashMap<>();
    if (_headerFields != null) {
      for (Map.Entry<String, List<String>> e : _headerFields.entrySet()) {
        // A null key is skipped along with keys whose value list is null or empty.
        if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
          headers.put(e.getKey(), e.getValue().get(e.getValue().size() - 1));
        }
      }
    }
    return headers;
  }
}
