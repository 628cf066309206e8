package com.ralreza.server.listener.http;

import com.ralreza.auth.CookieCredential;
import com.ralreza.auth.Credential;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.listener.AbstractListenerPolicy;
import com.ralreza.server.listener.AbstractNetworkPolicy;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.security.access.AccessSessionUtil;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.server.security.access.SessionContext;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.mortbay.http.HttpFields;
import org.mortbay.http.HttpOnlyCookie;

/**
 * Common set of utility methods needed for both the listener and remote
 * policies.
 *
 */
public final class HttpProcessor {
  private static final TypedLogger log =
    LoggingManager.getInstance().getSystemLogger();
  public static final String METADATA = "metadata";
  public static final String WSDL = "wsdl";
  public static final String XSD = "xsd";
  /**
   * This is appended directly to a protocol string when no real version is known. For example,
   * "http" becomes "http/0.0".
   */
  private static final String DEFAULT_PROTOCOL_VERSION = "/0.0";
  public static final String FS_SESSION_COOKIE = "FSSESSION";
  /**
   * This is resolved once at class load. It is used only when the policy has no alias and there is
   * no request.
   */
  private static final String fallbackViaHost =
    ResourceBundleWrapper.LOGGING.getString("HTTPPROCESSOR_FALLBACK_VIA_HOST_ALIAS");
  // CHECKSTYLE:OFF
  /**
   * Hop by hop headers.
   */
  private static final String[] HOP_BY_HOP_HEADERS =
  {"host", "connection", "keep-alive", "transfer-encoding",
   "content-length", "te", "trailers", "upgrade", "expect"};
  // CHECKSTYLE:ON

  private static final Collection<String> hopByHopSet = new HashSet<String>();

  static {
    // The set holds the same lowercase names as the array, so a lookup only matches lowercase
    // header names.
    Collections.addAll(hopByHopSet, HOP_BY_HOP_HEADERS);
  }

  private HttpProcessor() {
  }

  /**
   * Get the collection of header names that we know to be hop-by-hop headers.
   *
   * @return the hop-by-hop header names.
   */
  public static Collection<String> getHopByHopHeaders() {
    return hopByHopSet;
  }

  /**
   * Remove the authorization header and the hop-by-hop headers,
   * which will not be participating in the conversation.
   *
   * @param headers headers to be filtered
   * @param ps      process state
   */
  public static void logFilteredHeaders(MultiMap headers, ProcessState ps) {
    if (headers == null) {
      return;
    }
    // Authorization is removed first, and its value is logged only as a mask, so credentials never
    // reach the log.
    logFilteredHeader(headers, "Authorization", "********");
    // A response to HEAD keeps its content-length, because that header reports the size of the
    // body a GET would return.
    final boolean skipContentLength =
      "HEAD".equals(ps.getHttpMethod()) &&
        ps.getProcessAs() == ProcessState.ProcessAs.RESPONSE;
    final String content_length = "content-length";

    for (String header : HOP_BY_HOP_HEADERS) {
      if (skipContentLength && content_length.equals(header)) {
        continue;
      }
      logFilteredHeaderName(headers, header);
    }
  }

  /**
   * Remove the given header, substituting the supplied value
   * for the logged value.
   *
   * @param headers     header map
   * @param headerName  name of header to remove
   * @param substitute  value to use in the message
   */
  private static void logFilteredHeader(final MultiMap headers, final String headerName,
                                        final String substitute) {
    // The header is removed whatever the log level is. Only the message formatting depends on fine
    // logging.
    final List<String> values = headers.remove(headerName);
    // It's expensive to format a message with multiple values,
    // so don't even bother unless fine logging is turned on.
    if (log.isFineEnabled() && values != null) {
      String value = substitute;

      // An empty substitute means the real joined values are logged. Any non-empty substitute
      // masks them.
      if (StringUtils.isEmpty(substitute)) {
        value = MultiMap.join(values);
      }
      log.fine("HTTPPROCESSOR_FILTERED",
               new Object[]{headerName,
                            value});
    }
  }

  /**
   * Remove the given header.
   *
   * @param headers     header map
   * @param headerName  name of header to remove and log
   */
  private static void logFilteredHeaderName(final MultiMap headers, final String headerName) {
    logFilteredHeader(headers, headerName, "");
  }

  /**
   * Remove the WWW-Authenticate challenge header, unless the process state
   * passes it through or the policy propagates authentication.
   *
   * @param headers    header map
   * @param ps         process state
   */
  public static void logFilteredChallenge(MultiMap headers, ProcessState ps) {
    if (headers == null || ps.isProxied()) {
      return;
    }
    // If we're not passing authentication challenges, then make
    // sure that they don't get by.
    // Only AbstractHttpRemotePolicies have the virtue of auth challenge.
    AbstractNetworkPolicy anp;

    // The active remote's policy takes precedence over the state's remote policy.
    if (ps.getProtocolHandler() != null) {
      anp = ps.getProtocolHandler().getNetworkPolicy();
    } else {
      anp = ps.getRemotePolicy();
    }
    if (anp instanceof AbstractHttpRemotePolicy) {
      final AbstractHttpRemotePolicy ahrp = (AbstractHttpRemotePolicy) anp;
      final AbstractHttpRemotePolicy.AuthMode mode = ahrp.getAuthMode();

      // Only PROPAGATE keeps the challenge. A policy that is not an AbstractHttpRemotePolicy also
      // leaves it in place.
      if (mode != AbstractHttpRemotePolicy.AuthMode.PROPAGATE) {
        final List<String> values = headers.remove("WWW-Authenticate");
        // It's expensive to format a message with multiple values,
        // so don't even bother unless fine logging is turned on.
        if (log.isFineEnabled() && values != null) {
          final String value = MultiMap.join(values);

          log.fine("HTTPPROCESSOR_FILTERED_CHALLENGE",
                   new Object[]{"WWW-Authenticate",
                                value});
        }
      }
    }
  }

  /**
   * If session cookies is set in the corresponding {@link FSProjectNode}
   * then add a session cookie to the response as appropriate.
   *
   * @param ps                          process state
   * @param authenticationTakenPlace    whether authentication has just taken place
   * @param proxyingBackEndResponse     whether a back-end response is being proxied
   * @throws LowMemoryException   low memory exception
   */
  public static void addSessionCookie(final ProcessState ps,
                                      final boolean authenticationTakenPlace,
                                      final boolean proxyingBackEndResponse)
    throws LowMemoryException {
    final AccessUser accessUser = ps.getAccessUser();
    final FSProjectNode node = ps.getProjectNode();

    if (node == null || !node.isSessionCookies()) {
      return;
    }

    final ProcessState.ProcessAs sense = ps.getProcessAs();

    // Work continues only for a response, a proxied back-end response, or a request on which
    // authentication did not just take place.
    if (sense != ProcessState.ProcessAs.RESPONSE && !proxyingBackEndResponse &&
        (authenticationTakenPlace || sense != ProcessState.ProcessAs.REQUEST)) {
      return;
    }

    if (accessUser == null) {
      return;
    }

    try {
      Cookie backCookie = null;

      try {
        // A user type that cannot supply a cookie is treated as having none.
        backCookie = accessUser.getCookie();
      } catch (UnsupportedOperationException uoe) {
        // Treat an unsupported lookup as no cookie.
      }
      // The back cookie is only added when the request was not itself authenticated by cookie.
      if (backCookie != null && !ps.isCookieAuthenticated()) {
        addCookie(ps, node, backCookie, true);
      }

      // Nothing more to do if the response already carries a cookie
      // with the session cookie name.
      final String sessionCookieName = node.getSessionCookieName();
      final List<Cookie> cookies = ps.getCookies();

      if (cookies != null) {
        // Names are compared case-insensitively. A back cookie added above under the session
        // cookie name also ends the work here.
        for (Cookie cookie : cookies) {
          if (cookie.getName().equalsIgnoreCase(sessionCookieName)) {
            return;
          }
        }
      }

      addSessionCookieIfNeeded(ps, accessUser, node, backCookie, sessionCookieName);
    } catch (LowMemoryException lme) {
      throw lme;
    } catch (Exception e) {
      log.warning("HTTPPROCESSOR_FAILED_TO_ADD_COOKIE", e);
    }
  }

  /**
   * Create a session cookie unless the credential already carries one;
   * otherwise persist the session if it was modified.
   */
  private static void addSessionCookieIfNeeded(final ProcessState ps,
                                               final AccessUser accessUser,
                                               final FSProjectNode node,
                                               Cookie backCookie,
                                               String sessionCookieName)
    throws LowMemoryException, ProcessException {

    // Nothing happens when the back cookie already carries the session cookie name.
    if (backCookie == null || !backCookie.getName().equalsIgnoreCase(sessionCookieName)) {
      boolean hasFrontEndSession = true;
      // If the cookie credential already holds a session-named cookie, that cookie is reused, no
      // new session is created, and the session is persisted only when the user was modified.
      if (ps.isCookieAuthenticated()) {
        final Credential cred = accessUser.getCredential();

        if (cred instanceof CookieCredential) {
          final CookieCredential ccred = (CookieCredential) cred;

          for (Cookie cookie : ccred.getCookies()) {
            if (cookie.getName().equalsIgnoreCase(sessionCookieName)) {
              backCookie = cookie;
              hasFrontEndSession = false;
              break;
            }
          }
        }
      }
      if (hasFrontEndSession) {
        final SessionContext sc =
          AccessSessionUtil.createSessionForNode(
            sessionCookieName, ps, accessUser, node);

        // The new session's name becomes the cookie value.
        addCookie(ps, node, new Cookie(sessionCookieName, sc.getSessionName()), true);
      } else if (accessUser.isModified()) {
        AccessSessionUtil.persistSession(accessUser, backCookie, ps);
      }
    }
  }

  /**
   * Copy the cookie to the FSSESSION header, if the system policy dictates
   * that we should.
   */
  private static void setFsSessionHeader(ProcessState ps, Cookie cookie) {
    final SystemManager sysMgr = SystemManager.getInstance();
    final SystemPolicy policy = sysMgr.getSystemPolicy();
    if (policy.isAddFsHeader()) {
      // The cookie goes through HttpFields to produce its Set-Cookie header text, which is then
      // copied under the FSSESSION header.
      final HttpFields httpFields = new HttpFields();
      httpFields
        .addSetCookie(cookie);
      ps.addResponseHeader(FS_SESSION_COOKIE,
           httpFields.get("Set-Cookie"));
    }
  }

  /**
   * If the {@link SystemPolicy} demands it, then add the {@code Via}
   * header to this response.
   *
   * @param ps process state from which headers are drawn.
   */
  public static void addResponseVia(final ProcessState ps) {
    final SystemManager sm = SystemManager.getInstance();
    final SystemPolicy sysPolicy = sm.getSystemPolicy();
    if (sysPolicy.isAddResponseVia()) {
      log.fine("HTTPPROCESSOR_ADDING_RESPONSE_VIA");
      final HttpServletRequest req = ps.getRequest();
      final HttpURLConnection cnxn = ps.getConnection();
      final MultiMap headers = ps.getResponseHeaders();
      final AbstractRemotePolicy arp = ps.getRemotePolicy();
      final String hostName = getViaHost(sysPolicy, req);
      String protocol = null; // We don't know the protocol String.
      String version;

      if (cnxn == null) {
        if (arp == null) {
          // We have neither a connection nor a policy,
          // so we don't get to add any header.
          return;
        }

        protocol = arp.getRemoteProtocolString();
        version = DEFAULT_PROTOCOL_VERSION;
      } else {
        // Header field 0 is the status line; its first token is the version.
        version = cnxn.getHeaderField(0).split(" ", 2)[0];
      }
      appendVia(headers, hostName, protocol, version);
    } else {
      log.fine("HTTPPROCESSOR_NOT_ADDING_RESPONSE_VIA");
    }
  }

  /**
   * Utility method used to add a {@code Via} header to a {@link MultiMap}.
   *
   * @param headers   header map
   * @param hostName  name of host where this proxy lives
   * @param protocol  specific HTTP protocol within requested protocol family.
   * @param version   specific HTTP version within the requested protocol.
   */
  public static void appendVia(final MultiMap headers, final String hostName,
                               final String protocol, final String version) {
    // The pooled builder is released in finally, so it is returned even if headers.add throws.
    final StringBuilder sb = BufferPool.getStringBuilder();

    try {
      if (protocol != null) {
        sb.append(protocol);
      }
      sb.append(version);
      sb.append(" ");
      sb.append(hostName);
      headers.add("Via", sb.toString());
    } finally {
      BufferPool.release(sb);
    }
  }

  /**
   * If the {@link SystemPolicy} demands it, then add the {@code Via}
   * header to this request.
   *
   * @param ps process state from which request headers are drawn.
   */
  public static void addRequestVia(final ProcessState ps) {
    final SystemManager sm = SystemManager.getInstance();
    final SystemPolicy sysPolicy = sm.getSystemPolicy();
    if (sysPolicy.isAddRequestVia()) {
      log.fine("HTTPPROCESSOR_ADDING_REQUEST_VIA");
      final HttpServletRequest req = ps.getRequest();
      final MultiMap headers = ps.getRequestHeaders();
      final AbstractListenerPolicy alp = ps.getListenerPolicy();
      final String hostName = getViaHost(sysPolicy, req);
      String protocol = null; /* We don't know the protocol String. */
      String version;

      if (req == null) {
        if (alp == null) {
          /*
           * We have neither a request nor a policy,
           * so we don't get to add any header.
           */
          return;
        }

        protocol = alp.getListenerProtocolString();
        version = DEFAULT_PROTOCOL_VERSION;
      } else {
        // getProtocol gives the full token, for example "HTTP/1.1", so no protocol prefix is
        // added.
        version = req.getProtocol();
      }
      appendVia(headers, hostName, protocol, version);
    } else {
      log.fine("HTTPPROCESSOR_NOT_ADDING_REQUEST_VIA");
    }
  }

  /**
   * Retrieve the via host from the given policy.
   * It could come from the policy.
   * Failing that maybe it came from the request.
   * If the request had no host,
   * then we fall back to a hard-coded default.
   *
   * @param policy policy on which a host may or may not be specified.
   * @param req    request on which there may or may not be a host.
   * @return an appropriate host String.
   */
  private static String getViaHost(
    final SystemPolicy policy, final HttpServletRequest req) {
    String host = policy.getViaHostAlias();

    if (StringUtils.isBlank(host)) {
      if (req != null) {
        host = req.getLocalAddr() + ":" + req.getLocalPort();
      } else {
        host = fallbackViaHost;
      }
    }
    return host;
  }

  /**
   * Add a cookie to the response under construction.
   *
   * @param ps              process state
   * @param node            node from which the cookie is returned.
   * @param newCookie       new cookie to be updated and added
   * @param setBackCookie   whether to also copy the cookie to the
   *                        FSSESSION header.
   */
  public static void addCookie(final ProcessState ps, final FSProjectNode node,
                               final Cookie newCookie, final boolean setBackCookie) {
    final String newCookieName = newCookie.getName();
    boolean replaceCookie = false;
    Cookie existingCookie = null;
    final List<Cookie> cookies = ps.getCookies();

    // Look for a cookie of the same name already in the response.
    if (cookies != null) {
      for (Cookie pre : cookies) {
        if (pre.getName().equalsIgnoreCase(newCookieName)) {
          existingCookie = pre;
          replaceCookie = true;
          break;
        }
      }
    }

    final Cookie afterSetter;

    if (node != null && node.isHttpOnlyCookie()) {
      // A same-named cookie that is not HttpOnly is removed so the HttpOnly version gets added. A
      // same-named cookie that is already HttpOnly stays, and the new one is dropped.
      if (replaceCookie && !(existingCookie instanceof HttpOnlyCookie)) {
        // Drop the non-HttpOnly cookie so the HttpOnly one is added instead.
        cookies.remove(existingCookie);
        replaceCookie = false;
      }
      final HttpOnlyCookie hoc = new HttpOnlyCookie(
        newCookieName, newCookie.getValue());

      HttpUtil.copyCookieAttributes(newCookie, hoc);
      afterSetter = hoc;
    } else {
      afterSetter = newCookie;
    }

    // For http and https listeners, the node decides the secure flag;
    // without a node the cookie is always marked secure.
    final AbstractListenerPolicy lp = ps.getListenerPolicy();

    if (lp != null) {
      // Listeners with other protocols leave the secure flag as the cookie already had it.
      switch (lp.getListenerProtocolString()) {
        case "https":
        case "http":
          if (node == null) {
            afterSetter.setSecure(true);
          } else {
            afterSetter.setSecure(node.isSecureCookie());
          }
          break;
      }
    }

    if (node != null) {
      // We will set the appropriate paths and domains for the cookie
      // if they are appropriate.
      final String requestPrefix = ps.getContextPath();
      final String cookiePath = node.getCookiePath();
      final String cookieDomain = node.getCookieDomain();
      // An empty cookie path falls back to the request prefix.
      final String requestPath = (StringUtils.isEmpty(cookiePath)) ? requestPrefix : cookiePath;
      final String requestDomain;

      if (cookieDomain == null) {
        requestDomain = "";
      } else {
        requestDomain = cookieDomain;
      }
      // Path and domain are applied only while session cookies are enabled, and an empty domain
      // leaves the domain unset.
      if (node.isSessionCookies()) {
        afterSetter.setPath(requestPath);
        if (!(StringUtils.isEmpty(requestDomain))) {
          afterSetter.setDomain(requestDomain);
        }
      }
    }
    // When a same-named cookie remains in the response, the attributes set above are discarded,
    // nothing is added, and FSSESSION is not written.
    if (!replaceCookie) {
      ps.addCookie(afterSetter);
      if (setBackCookie) {
        HttpProcessor.setFsSessionHeader(ps, afterSetter);
      }
    }
  }
}
