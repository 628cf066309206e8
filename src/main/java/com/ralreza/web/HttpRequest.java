/*
 * Holds, unchanged after construction, the parts of one outgoing HTTP call. Three public
 * constructors cover the usual shapes: a credentialed GET over an SSL policy, a credentialed call
 * with a body through a proxy policy, and an uncredentialed call with a body, SSL policy and
 * headers. All three delegate to the private constructor, which fills every field, leaving the
 * parts a shape lacks null. The only value that can still change after construction is the header
 * map, which is shared with the caller.
 */
package com.ralreza.web;

import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.security.SslInitiationPolicy;

import java.util.Map;

/**
 * What WebUtils.getHttpResultFromURL sends: the URL, optional basic-auth credentials, an optional
 * body with its content type, the proxy and SSL policies to connect with, the HTTP method and extra
 * headers. Unset parts are null.
 */
public class HttpRequest {
  private final String _url;
  private final String _basicAuthUser;
  private final String _basicAuthPass;
  /**
   * Kept as the array passed in, so later changes to that array change the body that is sent.
   */
  private final byte[] _content;
  private final String _contentType;
  private final ProxyPolicy _proxyPolicy;
  private final SslInitiationPolicy _sslInitiationPolicy;
  private final String _httpMethod;
  /**
   * Null in the first two shapes; the third keeps the caller's map itself.
   */
  private final Map<String, String> _headers;

  private HttpRequest(String url, String user, String password, byte[] content, String contentType,
                      ProxyPolicy proxyPolicy, SslInitiationPolicy sslPolicy, String httpMethod,
                      Map<String, String> headers) {
    _url = url;
    _basicAuthUser = user;
    _basicAuthPass = password;
    _content = content;
    _contentType = contentType;
    _proxyPolicy = proxyPolicy;
    _sslInitiationPolicy = sslPolicy;
    _httpMethod = httpMethod;
    _headers = headers;
  }

  /**
   * A GET request with credentials that connects with the given SSL policy (null for none).
   */
  public HttpRequest(String url, String user, String password, SslInitiationPolicy sslPolicy) {
    // Body, content type, proxy policy, HTTP method and headers all stay null here.
    this(url, user, password, null, null, null, sslPolicy, null, null);
  }

  /**
   * A request with credentials, an optional body and a proxy policy; the SSL policy and headers
   * stay null.
   */
  public HttpRequest(String url, String user, String password, byte[] content, String contentType,
                     ProxyPolicy proxyPolicy, String httpMethod) {
    this(url, user, password, content, contentType, proxyPolicy, null, httpMethod, null);
  }

  /**
   * A request without credentials that connects with the given SSL policy. The header map is kept,
   * not copied, so headers put into getHeaders() later are sent too.
   */
  public HttpRequest(String url, byte[] content, String contentType, SslInitiationPolicy sslPolicy,
                     String httpMethod, Map<String, String> headers) {
    this(url, null, null, content, contentType, null, sslPolicy, httpMethod, headers);
  }

  public String getUrl() {
    return _url;
  }

  public String getBasicAuthUser() {
    return _basicAuthUser;
  }

  public String getBasicAuthPass() {
    return _basicAuthPass;
  }

  public byte[] getContent() {
    return _content;
  }

  public String getContentType() {
    return _contentType;
  }

  public ProxyPolicy getProxyPolicy() {
    return _proxyPolicy;
  }

  public SslInitiationPolicy getSslInitiationPolicy() {
    return _sslInitiationPolicy;
  }

  public String getHttpMethod() {
    return _httpMethod;
  }

  public Map<String, String> getHeaders() {
    return _headers;
  }
}
