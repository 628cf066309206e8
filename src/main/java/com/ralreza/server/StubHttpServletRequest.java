/*
 * An in-memory HttpServletRequest whose values are set through setters rather than parsed from a
 * connection. Set fields are returned as stored. Many other methods return fixed answers: null, 0
 * or false, https as the scheme, and true for isSecure. Parameters and attributes live in
 * insertion-ordered maps, and only four named headers are answered by getHeader, each from its own
 * field.
 */
package com.ralreza.server;

import java.io.BufferedReader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Principal;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import weblogic.utils.ArrayUtils;

public class StubHttpServletRequest implements HttpServletRequest {

    private String characterEncoding;
    private String serverName;
    private int serverPort;
    private String localName;
    private int localPort;
    private String remoteAddr;
    private String contentType;
    private String requestUrl;
    private String requestUri;
    private String method;
    private String requestedSessionId;
    private String referer;
    private String userAgent;
    private String language;
    private String accept;
    private String host;

    /**
     * Each name maps to all of its values. LinkedHashMap keeps the order of addParameter calls for
     * getParameterNames. The initial capacity is 0.
     */
    private final Map<String, String[]> parameters = new LinkedHashMap<>(0);
    /**
     * Holds attributes added by setAttribute. Enumeration follows insertion order.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>(0);
    private final Map<String, String> headers = new LinkedHashMap<>(0);
    /**
     * Null until setInputStream is called.
     */
    private ServletInputStream inputStream;

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    /**
     * Always 0, whatever input stream has been set.
     */
    public int getContentLength() {
        return 0;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public ServletInputStream getInputStream() {
        return inputStream;
    }

    public void setInputStream(ServletInputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public String getLocalAddr() {
        // Computed from the JVM's host on each call, not from a stored field.
        try {
            // Get system's HostAddress; otherwise, return null
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return null;
        }
    }

    public String getLocalName() {
        return localName;
    }

    @Override
    public int getLocalPort() {
        return localPort;
    }

    @Override
    public Locale getLocale() {
        // Builds a new Locale from the stored language on every call, so "fr" gives the French
        // locale with no country.
        return new Locale(language);
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public Enumeration getLocales() {
        return null;
    }

    @Override
    public String getParameter(String name) {
        String[] values = parameters.get(name);
        // An empty value array is treated the same as a missing name.
        if (values == null || values.length == 0)
            return null;

        // Only the first stored value is returned. A name with no entry yields null.
        return values[0];
    }

    @Override
    public Map getParameterMap() {
        // A read-only view rather than a copy, so parameters added later appear in it.
        return Collections.unmodifiableMap(parameters);
    }

    @Override
    public Enumeration getParameterNames() {
        return Collections.enumeration(parameters.keySet());
    }

    @Override
    public String[] getParameterValues(String name) {
        // Returns the stored array itself, or null for an unknown name.
        return parameters.get(name);
    }

    @Override
    public String getProtocol() {
        return null;
    }

    public BufferedReader getReader() {
        return null;
    }

    @Deprecated
    public String getRealPath(String s) {
        return null;
    }

    @Override
    public String getRemoteAddr() {
        return remoteAddr;
    }

    public String getRemoteHost() {
        return null;
    }

    @Override
    public int getRemotePort() {
        return 0;
    }

    @Override
    public RequestDispatcher getRequestDispatcher(String s) {
        return null;
    }

    @Override
    public String getScheme() {
        // Fixed, and consistent with isSecure returning true.
        return "https";
    }

    @Override
    public String getServerName() {
        return serverName;
    }

    public void setServerName(String name) {
        this.serverName = name;
    }

    @Override
    public int getServerPort() {
        return serverPort;
    }

    public boolean isSecure() {
        return true;
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    @Override
    public void setAttribute(String name, Object o) {
        attributes.put(name, o);
    }

    @Override
    public void setCharacterEncoding(String encoding) {
        characterEncoding = encoding;
    }

    @Override
    public String getAuthType() {
        return null;
    }

    @Override
    public String getContextPath() {
        return null;
    }

    @Override
    public Cookie[] getCookies() {
        return null;
    }

    public long getDateHeader(String s) {
        return 0;
    }

    @Override
    public String getHeader(String name) {
        // Matches exact, case-sensitive names, so "host" returns null while "Host" returns the
        // field. As with any string switch, a null name throws NullPointerException.
        return switch (name) {
            case "Referer" -> referer;
            case "User-Agent" -> userAgent;
            case "Accept" -> accept;
            case "Host" -> host;
            default -> null;
        };
    }

    public void setAccept(String accept) {
        this.accept = accept;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setHost(String host) {
        this.host = host;
    }

    @Override
    public Enumeration getHeaderNames() {
        // Reads the headers map, which is separate from the four fields getHeader answers from.
        return Collections.enumeration(headers.keySet());
    }

    @Override
    public Enumeration getHeaders(String s) {
        return Collections.enumeration(headers.values());
    }

    public int getIntHeader(String s) {
        return 0;
    }

    @Override
    public String getMethod() {
        return method;
    }

    @Override
    public String getPathInfo() {
        return null;
    }

    public String getPathTranslated() {
        return null;
    }

    @Override
    public String getQueryString() {
        // Returns null when no URL has been set.
        if (requestUrl == null)
            return null;

        try {
            return new URL(requestUrl).getQuery();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public String getRemoteUser() {
        return null;
    }

    @Override
    public String getRequestURI() {
        return requestUri;
    }

    public void setRequestUri(String requestUri) {
        this.requestUri = requestUri;
    }

    @Override
    public StringBuffer getRequestURL() {
        // Each call returns a new buffer, so a caller that edits it does not change the stored
        // URL.
        return new StringBuffer(requestUrl);
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    @Override
    public String getRequestedSessionId() {
        return requestedSessionId;
    }

    @Override
    public String getServletPath() {
        return null;
    }

    @Override
    public HttpSession getSession() {
        return null;
    }

    @Override
    public HttpSession getSession(boolean b) {
        return null;
    }

    @Override
    public Principal getUserPrincipal() {
        return null;
    }

    public boolean isRequestedSessionIdFromCookie() {
        return false;
    }

    public boolean isRequestedSessionIdFromURL() {
        return false;
    }

    @Deprecated
    public boolean isRequestedSessionIdFromUrl() {
        return false;
    }

    @Override
    public boolean isRequestedSessionIdValid() {
        return false;
    }

    public boolean isUserInRole(String s) {
        return false;
    }

    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
    }

    public void setLocalPort(int localPort) {
        this.localPort = localPort;
    }

    public void setLocalName(String localName) {
        this.localName = localName;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setRequestedSessionId(String requestedSessionId) {
        this.requestedSessionId = requestedSessionId;
    }

    public void addParameter(String name, String[] value) {
        // Replaces any earlier values for the same name. LinkedHashMap keeps the name's original
        // position when it is re-added.
        parameters.put(name, value);
    }

}
