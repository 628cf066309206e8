/*
 * Works out the final redirect target for an HTTP redirect. Callers set the inputs through the
 * chained setters and then call build. build first lets a task list rewrite the Location response
 * header held in the ProcessState. It can then rebuild the URI with the host and port from the
 * request's Host header, merge query values from the state's header holder, and append a session
 * parameter that carries the original request URL. Any failure falls back to the location given to
 * setLocation.
 */
package com.ralreza.server.listener.http;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DebugProcessContext;
import com.ralreza.server.process.DocIdentificationManager;
import com.ralreza.server.process.node.FSVirtualDirectoryNode;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.util.HttpUtil;
import com.ralreza.util.MultiMap;
import com.ralreza.util.StringUtils;
import com.ralreza.util.UrlEncoder;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ObjectUtils;

public class RedirectUriBuilder {

    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();

    /**
     * Supplies the response headers, the header holder, the request and the virtual directory
     * node; build needs it set.
     */
    private ProcessState state;
    private DataFunnel funnel;
    /**
     * Read only for the Host header in the failure log; build itself takes the request from state.
     */
    private HttpServletRequest request;
    private String location;

    private boolean useHostHeader;
    /**
     * When empty, no task list runs and the Location header cannot change.
     */
    private String identifier;
    private ProcessType processType;
    private boolean encodeUrl;
    /**
     * Name of the query parameter that carries the original request URL; when empty, no parameter
     * is added.
     */
    private String sessionParam;

    public RedirectUriBuilder setState(ProcessState state) {
        this.state = state;
        return this;
    }

    public RedirectUriBuilder setFunnel(DataFunnel funnel) {
        this.funnel = funnel;
        return this;
    }

    public RedirectUriBuilder setRequest(HttpServletRequest request) {
        this.request = request;
        return this;
    }

    public RedirectUriBuilder setLocation(String location) {
        this.location = location;
        return this;
    }

    public RedirectUriBuilder setUseHostHeader(boolean useHostHeader) {
        this.useHostHeader = useHostHeader;
        return this;
    }

    public RedirectUriBuilder setIdentifier(String identifier) {
        this.identifier = identifier;
        return this;
    }

    public RedirectUriBuilder setProcessType(ProcessType processType) {
        this.processType = processType;
        return this;
    }

    public RedirectUriBuilder setEncodeUrl(boolean encodeUrl) {
        this.encodeUrl = encodeUrl;
        return this;
    }

    public RedirectUriBuilder setSessionParam(String sessionParam) {
        this.sessionParam = sessionParam;
        return this;
    }

    public String build() {
        String resolveLocation = location;
        try {
            // a task list may rewrite the Location response header
            final String oldLocHdr = getLocationHeader(state);
            if (!StringUtils.isEmpty(identifier)) {
                DocIdentificationManager.runTaskList(identifier, processType, funnel, state, DebugProcessContext.HTTP_REDIRECT);
            }
            final String newLocHdr = getLocationHeader(state);
            // Only a change counts, so a Location header left untouched by the task list never
            // replaces the configured location.
            if (!ObjectUtils.equals(oldLocHdr, newLocHdr)) {
                resolveLocation = newLocHdr;
            }

            final HttpServletRequest request = state.getRequest();
            final Map<String, String[]> holder = state.getHeaderValues();
            // The Host header branch takes priority over encodeUrl; encodeUrl still adds the
            // session parameter inside it.
            if (useHostHeader && request != null) {
                String host = request.getHeader("Host");
                if (!StringUtils.isEmpty(host)) {
                    URI uriResult = new URI(resolveLocation);
                    // A Host value such as myhost:8443 splits into name and port; with no colon
                    // the port stays the one in the location URI, which is -1 when absent and is
                    // then left out of the result.
                    int delimIndex = host.indexOf(":");
                    String hostName = host;
                    int port = uriResult.getPort();
                    if (delimIndex > 0) {
                        hostName = host.substring(0, delimIndex);
                        String portValue = host.substring(delimIndex + 1);
                        // A non-numeric port throws NumberFormatException, which the catch below
                        // turns back into the original location.
                        port = Integer.parseInt(portValue);
                    }

                    // The location's own query and the state's header values are combined by
                    // HttpUtil into the new query string.
                    String tempQuery = HttpUtil.buildQueryString(uriResult.getQuery(), holder);
                    if (encodeUrl) {
                        tempQuery = appendSessionParam(tempQuery, request);
                    }

                    resolveLocation = buildUri(uriResult, tempQuery, hostName, port);
                }
            } else if (encodeUrl && request != null) {
                final URI uriResult = new URI(resolveLocation);

                String tempQuery = HttpUtil.buildQueryString(uriResult.getQuery(), holder);
                tempQuery = appendSessionParam(tempQuery, request);

                String uriHost = uriResult.getHost();

                int port = uriResult.getPort();

                resolveLocation = buildUri(uriResult, tempQuery, uriHost, port);
            }

        } catch (Exception e) {
            // Any parse or build failure discards every rewrite, including one made by the task
            // list.
            resolveLocation = location;
            String host = request.getHeader("Host");
            log.warning("HTTP_FAILED_TO_CREATE_REDIRECT_URI", host, e);
        }
        return resolveLocation;
    }

    /**
     * Returns an empty string when the state has no response header map, so build sees no change
     * when neither read finds a map.
     */
    private static String getLocationHeader(final ProcessState state) {
        String result;
        final MultiMap responseHeaders = state.getResponseHeaders();
        if (responseHeaders == null) {
            result = "";
        } else {
            result = responseHeaders.get("Location");
        }
        return result;
    }

    private static String buildUri(final URI uriResult, final String tempQuery, final String hostName, final int port) throws URISyntaxException {
        final String scheme = uriResult.getScheme();
        final String userInfo = uriResult.getUserInfo();
        final String path = uriResult.getPath();
        final String fragment = uriResult.getFragment();
        // Query and fragment are passed as null and appended as raw text afterwards, so the URI
        // constructor does not re-quote the built query; only the fragment is UTF-8 encoded.
        final URI updatedUri = new URI(scheme, userInfo, hostName, port, path, null, null);

        StringBuilder uriString = new StringBuilder(updatedUri.toString());

        if (!StringUtils.isEmpty(tempQuery)) {
            uriString.append('?').append(tempQuery);
        }
        if (!StringUtils.isEmpty(fragment)) {
            uriString.append('#').append(UrlEncoder.encodeUtf8(fragment));
        }

        return uriString.toString();
    }

    // appends the encoded original request URL as the session parameter
    private String appendSessionParam(String query, final HttpServletRequest request) {
        // When the request URL is null or sessionParam is empty, the query comes back unchanged.
        String res = query;
        StringBuffer fullUrl = request.getRequestURL();
        final FSVirtualDirectoryNode virtualDirectoryNode = state.getVirtualDirectoryNode();
        final String requestQuery = request.getQueryString();
        if (fullUrl != null) {

            if (virtualDirectoryNode != null) {
                // The virtual directory node may replace scheme, host and port, keeping only the
                // path, before the request query is appended again.
                fullUrl = applyAltLocation(fullUrl, virtualDirectoryNode);
            }

            if (!StringUtils.isEmpty(requestQuery)) {
                fullUrl.append("?").append(requestQuery);
            }
            if (!StringUtils.isEmpty(sessionParam)) {
                // The whole URL, query included, is UTF-8 encoded so that its ? and & do not split
                // the outer query.
                String fullUrlParam = sessionParam + "=" + UrlEncoder.encodeUtf8(fullUrl.toString());
                res = joinQuery(query, fullUrlParam);
            }
        }
        return res;
    }

    /**
     * A static alternate location takes precedence over a virtual host, and the virtual host keeps
     * the request's protocol and port; a malformed URL or a non-numeric alternate port leaves the
     * URL unchanged.
     */
    private static StringBuffer applyAltLocation(StringBuffer fullUrl, final FSVirtualDirectoryNode virtualDirectoryNode) {
        StringBuffer attemptAltResult;
        StringBuffer res = fullUrl;
        try {
            URL url = new URL(fullUrl.toString());

            final boolean isStaticAlt = virtualDirectoryNode.isUseAltLocation();
            final String virtualIp = virtualDirectoryNode.getVirtualHost();
            final boolean isVirtualIp = !StringUtils.isEmpty(virtualIp);

            if (isStaticAlt || isVirtualIp) {
                String protocol;
                String host;
                int port;

                if (isStaticAlt) {
                    protocol = virtualDirectoryNode.getAltProtocol();
                    host = virtualDirectoryNode.getAltHost();
                    String altString = virtualDirectoryNode.getAltPort();
                    int altPort = Integer.parseInt(altString);
                    port = altPort;
                } else {
                    protocol = url.getProtocol();
                    host = virtualIp;
                    port = url.getPort();
                }

                URL redirectUrl = new URL(protocol, host, port, url.getPath());
                attemptAltResult = new StringBuffer(redirectUrl.toString());
                res = attemptAltResult;
            }
        } catch (MalformedURLException e1) {
            // the original URL is kept
        } catch (NumberFormatException e2) {
            // the original URL is kept
        }

        return res;
    }

    /**
     * Joining a=1 with s=x gives a=1&s=x; an empty query gives just s=x, and an empty parameter
     * leaves the query as it is.
     */
    private static String joinQuery(String query, String fullParam) {
        String res = query;
        if (StringUtils.isEmpty(query)) {
            res = fullParam;
        } else if (!StringUtils.isEmpty(fullParam)) {
            res = query + "&" + fullParam;
        }

        return res;
    }
}
