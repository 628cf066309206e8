/*
 * Static helpers for HTTP handling. They turn servlet requests, HttpRequest and HttpMessage
 * objects, HttpURLConnection responses and ProcessState requests and responses into log text, mask
 * credentials in URLs, headers and bodies, and escape control characters for logs. Every header
 * dump passes through a HeaderSource adapter into forEachHeader, which masks authorization values
 * and rewrites cookie headers; formatHeaders then puts each header on its own line behind INDENT.
 * The final text comes from message keys in ResourceBundleWrapper.LOGGING. Other helpers build
 * Basic auth values, query strings and remote policies, classify methods and statuses, and pick
 * the client address from a configured header.
 */
package com.ralreza.util;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.SystemManager;
import com.ralreza.server.SystemPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.HeaderRemover;
import com.ralreza.server.listener.ListenerEndpoint;
import com.ralreza.server.listener.RequestReceiver;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.http.HttpProcessor;
import com.ralreza.server.listener.http.HttpRemotePolicy;
import com.ralreza.server.listener.http.filter.CodecPool;
import com.ralreza.server.listener.http.filter.RequestHandler;
import com.ralreza.server.listener.http.filter.RequestManagerException;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.mortbay.http.HttpMessage;
import org.mortbay.http.HttpRequest;
import org.mortbay.util.UrlEncoded;

public final class HttpUtil
{
    public static final String HTTP_SCHEME  = "http";
    public static final String HTTPS_SCHEME = "https";

    public static final String XML_CONTENT_TYPE = "text/xml; charset=\"utf-8\"";

    /**
     * Lower bound used by isErrorStatus, so every status from 400 upward, 5xx included, counts as
     * an error.
     */
    public static final int    BAD_REQUEST_STATUS = 400;

    /**
     * Used as a set: the static initializer fills it with lowercase header names, every value is
     * empty, and isStandardHeader lowercases its argument before the lookup.
     */
    private static final Map<String, String> STANDARD_HEADER_NAMES = new HashMap<String, String>(50);

    /**
     * System logger that getClientIp uses to report a client-address header that fails validation.
     */
    private static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    // the content of these groups will be masked in the log
    private static final Pattern SENSITIVE_PARAM_PATTERN = Pattern.compile(
            "(?i)((&|\\A)(password|client_secret|access_token|refresh_token)=)([^&]*)");
    private static final String  SENSITIVE_PARAM_REPLACEMENT = "$1*****";

    /**
     * Group 1 is the opening Password tag with an optional namespace prefix and attributes, group
     * 4 is the text inside it and group 5 is the closing tag. The replacement keeps groups 1 and
     * 5, so <ns:Password a="1">pw</ns:Password> becomes <ns:Password a="1">*****</ns:Password>.
     */
    private static final Pattern XML_PASSWORD_PATTERN = Pattern.compile(
            "(<(\\w+:)?Password(\\s[^>]*)?>)([^<]*)(</(\\w+:)?Password\\s*>)");
    private static final String  XML_PASSWORD_REPLACEMENT = "$1*****$5";

    /**
     * Group 1 runs from the optional quote before the key to the quote that opens the value, group
     * 2 is the key and group 3 is the value up to the next double quote. maskSensitiveBody passes
     * groups 2 and 3 to replaceMaskedGroups.
     */
    private static final Pattern JSON_TOKEN_PATTERN = Pattern.compile(
            "(\"?(access_token|refresh_token)\"\\s*:\\s*\")([^\"]*)");
    private static final String  JSON_TOKEN_REPLACEMENT = "$1*****";

    /**
     * Width of the left margin put before every header line and before every cookie after the
     * first. The static initializer builds INDENT from it.
     */
    private static final int INDENT_WIDTH = 30;
    private static final String INDENT;

    /**
     * Private because the class holds only static members.
     */
    private HttpUtil()
    {
    }

    /**
     * Builds HTTP_UTIL_HTTP_REQUEST for an incoming servlet request. The parameters are, in order:
     * protocol, scheme, method, client address from getClientIp, masked URL, localIp, requestType,
     * requestHeader, auth type or empty, the cookies and the header block. The key's placeholders
     * must follow this order.
     */
    public static String formatServletRequest(HttpServletRequest request, final String localIp, String requestType, String requestHeader)
    {
        String authType = request.getAuthType();
        String query = request.getQueryString();
        // getRequestURL carries no query, so a '?' and the query are appended only when a query is
        // present. The whole URL goes through StringUtils.maskPassword below.
        String requestUri = request.getRequestURL() + (query == null ? "" : '?'+query);

        Cookie[] cookies = request.getCookies();

        String method = request.getMethod();

        // For CONNECT, getRequestURI replaces the URL built above, so no query is logged.
        if ("CONNECT".equalsIgnoreCase(method))
        {
            requestUri = request.getRequestURI();
        }

        Object[] params = new Object[] {request.getProtocol(),
                            request.getScheme(), method, getClientIp(request), StringUtils.maskPassword(requestUri),
                            localIp, requestType,
                            requestHeader, (authType == null ? "" : authType),
                            formatCookies(cookies, ""), formatHeaders(new ServletRequestHeaders(request))};

        return ResourceBundleWrapper.LOGGING.getString("HTTP_UTIL_HTTP_REQUEST", params);
    }

    /**
     * Uses the same key and the same parameter order as formatServletRequest, for an HttpRequest.
     * The address is the plain remote address, with no client-IP header lookup. The caller's
     * method argument fills the slot that formatServletRequest gives to requestType.
     */
    public static String formatHttpRequest(HttpRequest request, final String localIp, String method, String requestHeader)
    {
        String authType = request.getAuthType();
        String query = request.getQuery();
        String requestUri = request.getRequestURL() + (query == null ? "" : '?'+query);

        Cookie[] cookies = request.getCookies();

        Object[] params = new Object[] {request.getVersion(),
                            request.getScheme(), request.getMethod(), request.getRemoteAddr(),
                            StringUtils.maskPassword(requestUri),
                            localIp, method,
                            requestHeader, (authType == null ? "" : authType),
                            formatCookies(cookies, ""), formatHeaders(new MessageHeaders(request))};

        return ResourceBundleWrapper.LOGGING.getString("HTTP_UTIL_HTTP_REQUEST", params);
    }

    /**
     * Renders a connection's response with HTTP_UTIL_HTTP_RESPONSE: protocol version, status code,
     * reason, localIp, masked URL and header block.
     */
    public static String formatConnectionResponse(HttpURLConnection con, final String localIp)
    {
        // Header field 0 of an HttpURLConnection is the status line. For "HTTP/1.1 200 OK" the
        // text before the first space, "HTTP/1.1", is kept; a line with no space is kept whole.
        String httpVer = con.getHeaderField(0);
        int spaceIdx = httpVer.indexOf(' ');
        if (spaceIdx > 0)
        {
            httpVer = httpVer.substring(0, spaceIdx);
        }

        String statusCode = "";
        String reason = "";

        // If reading the code or the reason fails, that slot stays an empty string instead of the
        // whole log line failing.
        try
        {
            statusCode = Integer.toString(con.getResponseCode());
        }
        catch (IOException e) { /*ignore*/ }
        try
        {
            reason = con.getResponseMessage();
        }
        catch (IOException e) { /*ignore*/ }

        // A new ConnectionHeaders is built here because that adapter can list its names only once.
        Object[] params = new Object[] {
                            httpVer, statusCode, reason,
                            localIp,
                            StringUtils.maskUrl(con.getURL()),
                            formatHeaders(new ConnectionHeaders(con))};

        return ResourceBundleWrapper.LOGGING.getString(
                "HTTP_UTIL_HTTP_RESPONSE",
                params);
    }

    /**
     * Builds HTTP_UTIL_REQUEST_MESSAGE for an outgoing request held in a ProcessState: method,
     * remote host, port, masked URL, header block and body line. The URL comes from the open
     * connection when there is one, otherwise from the action's request URI.
     */
    public static String formatRequestMessage(ProcessState action, String type, ListenerEndpoint listener)
    {
        MultiMap headers = action.getRequestHeaders();

        HttpURLConnection conn = action.getConnection();
        String url = (conn == null ? action.getRequestUri() : conn.getURL().toString());

        String method = action.getHttpMethod();
        String httpHost = action.getOriginalUri();

        // When the action has an original URI, it is logged as a Host header. The add goes to the
        // map returned by clone(), not to the map read from the action.
        if (!StringUtils.isEmpty(httpHost))
        {
            headers = headers.clone();
            headers.add("Host", httpHost);
        }

        // A null header map gives an empty header block, because HeaderMapAdapter then reports
        // itself as not present.
        String serverInfo = HttpUtil.formatHeaders(new HeaderMapAdapter(headers));

        String remoteHost;
        int remotePort;

        // With no listener, the host is empty and the port logs as "-1". With a listener,
        // variables in the configured remote host are resolved first.
        if (listener == null)
        {
            remoteHost = "";
            remotePort = -1;
        }
        else
        {
            remoteHost = GlobalVariables.resolveVariables(listener.getRemoteHost());
            remotePort = listener.getRemotePort();
        }

        final String body;

        // The type argument becomes the body only when it is non-null and the action is not ready;
        // otherwise the body is empty. In both cases a newline is put before it.
        if (type != null && !action.isReady())
        {
            body = type;
        }
        else
        {
            body = "";
        }

        Object[] params = new Object[] {
                            method, remoteHost, Integer.toString(remotePort),
                            StringUtils.maskPassword(url), serverInfo, "\n"+body};

        return ResourceBundleWrapper.LOGGING.getString("HTTP_UTIL_REQUEST_MESSAGE", params);
    }

    /**
     * Passes the server policy info of the action's remote policy as the listener. With no remote
     * policy it passes null, so host and port log as empty and -1.
     */
    public static String formatRequestMessageWithPolicy(ProcessState action, String type)
    {
        Optional<AbstractRemotePolicy> policy = Optional.ofNullable(action.getRemotePolicy());
        ListenerEndpoint listenerEndpoint = null;

        if (policy.isPresent())
        {
            listenerEndpoint = policy.get().getServerPolicyInfo();
        }

        return formatRequestMessage(action, type, listenerEndpoint);
    }

    /**
     * A null header map yields no header block.
     */
    public static String formatResponseMessage(int status, String reason, MultiMap responseHeaders, String body)
    {
        String headers = formatHeaders(new HeaderMapAdapter(responseHeaders));

        return buildResponseMessage(status, reason, body, headers);
    }

    /**
     * Same as formatResponseMessage, for headers held in an HttpMessage.
     */
    public static String formatResponseMessageForHttp(int status, String reason, HttpMessage message, String body)
    {
        String headers = formatHeaders(new MessageHeaders(message));

        return buildResponseMessage(status, reason, body, headers);
    }

    /**
     * Null body and reason become empty strings. The body gets a leading newline so it starts on
     * its own line under the headers.
     */
    private static String buildResponseMessage(int status, String reason, String body, String headers)
    {
        if (body == null)
        {
            body = "";
        }

        if (reason == null)
        {
            reason = "";
        }

        Object[] params = new Object[] { status, reason, headers, "\n"+body};

        return ResourceBundleWrapper.LOGGING.getString("HTTP_UTIL_RESPONSE_MESSAGE", params);
    }

    static String formatHeaders(HeaderSource headers)
    {
        if (!headers.isPresent())
        {
            return "";
        }

        final StringBuilder sb = new StringBuilder().append('\n');

        // forEachHeader sets moreHeaders to false only for the last name, which keeps a newline
        // off the end.
        forEachHeader(headers, (header, moreHeaders) ->
        {
            sb.append(INDENT)
            .append(header.getFirst())
            .append(": ")
            .append(header.getSecond());

            if (moreHeaders)
            {
                sb.append('\n');
            }
        });

        return sb.toString();
    }

    /**
     * Walks the header names in order and hands the consumer each name with its values joined by
     * ", ", plus whether another name follows. Authorization and Proxy-Authorization values are
     * never read and are shown as eight asterisks. Cookie, Set-Cookie and Set-Cookie2 values are
     * reparsed and rendered through formatCookies, which shortens long values. For a
     * ConnectionHeaders source, headerValues must follow nextElement directly, as this loop does.
     */
    public static void forEachHeader(HeaderSource headerSource,
                                     BiConsumer<Pair<String, String>, Boolean> consumer)
    {
        if (!headerSource.isPresent())
        {
            return;
        }

        Enumeration<String> names = headerSource.headerNames();

        while (names.hasMoreElements())
        {
            String headerName = names.nextElement();
            // A null name is replaced by a localized placeholder before the case-insensitive
            // comparisons below.
            if (headerName == null)
            {
                headerName = ResourceBundleWrapper.LOGGING.getString("HTTP_UTIL_MISSING_NAME");
            }

            StringBuilder values = new StringBuilder();
            if ("Authorization".equalsIgnoreCase(headerName) || "Proxy-Authorization".equalsIgnoreCase(headerName))
            {
                values.append("********");
            }
            else
            {
                Enumeration<String> enumValues = headerSource.headerValues(headerName);
                boolean first = true;

                while (enumValues.hasMoreElements())
                {
                    if (first)
                    {
                        first = false;
                    }
                    else
                    {
                        values.append(", ");
                    }

                    String value = enumValues.nextElement();
                    // A null value is logged as empty text and still gets its ", " separator.
                    if (value == null)
                    {
                        value = "";
                    }

                    if ("Cookie".equalsIgnoreCase(headerName) || "Set-Cookie".equalsIgnoreCase(headerName) || "Set-Cookie2".equalsIgnoreCase(headerName))
                    {
                        // re-format cookies
                        String[] splits = value.split(";");
                        // Each ';'-separated part fills one slot. A part with no '=', or with '='
                        // first, leaves its slot null, and formatCookies skips null slots. Only
                        // the name is trimmed; the value keeps its spaces.
                        Cookie[] cookies = new Cookie[splits.length];

                        for (int i = 0; i < splits.length; i++)
                        {
                            int equalIndex = splits[i].indexOf("=");
                            if (equalIndex > 0)
                            {
                                String name = splits[i].substring(0, equalIndex);
                                String val = splits[i].substring(equalIndex+1);
                                try
                                {
                                    // If the Cookie constructor rejects the name, the exception is
                                    // swallowed and the slot stays null.
                                    cookies[i] = new Cookie(name.trim(), val);
                                }
                                catch (Exception e)
                                {
                                    // cookie could not be created from this part, skip it
                                }
                            }
                        }

                        values.append(formatCookies(cookies, ""));
                    }
                    else
                    {
                        values.append(value);
                    }
                }
            }

            // hasMoreElements is asked after the values are read, so the consumer gets false for
            // the last header.
            consumer.accept(new Pair<>(headerName, values.toString()), names.hasMoreElements());
        }
    }

    /**
     * Exposes a MultiMap as a HeaderSource. A null map reports itself as not present, and callers
     * check that before calling keys or getValues.
     */
    public static class HeaderMapAdapter implements HeaderSource
    {
        private final MultiMap delegate;

        public HeaderMapAdapter(MultiMap delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public Enumeration<String> headerNames()
        {
            return Collections.enumeration(delegate.keys());
        }

        @Override
        public Enumeration<String> headerValues(String headerName)
        {
            return Collections.enumeration(delegate.getValues(headerName));
        }

        @Override
        public boolean isPresent()
        {
            return delegate != null;
        }
    }

    /**
     * Renders cookies as "name -- value" entries, each value shortened by formatCookie. A null
     * array gives "", and null slots are skipped. Each non-null entry after index 0 is prefixed
     * with INDENT and prefix, and a newline is added only when the very next slot is non-null.
     */
    public static String formatCookies(Cookie[] cookies, String prefix)
    {
        StringBuilder sb = new StringBuilder();

        if (cookies != null)
        {
            for (int i = 0; i < cookies.length; i++)
            {
                if (cookies[i] == null)
                {
                    continue;
                }

                if (i != 0)
                {
                    if (cookies[i] != null)
                    {
                        sb.append(INDENT).append(prefix);
                    }
                }
                sb.append(cookies[i].getName()).append(" -- ").append(formatCookie(cookies[i]));
                if ((i + 1 < cookies.length) && cookies[i + 1] != null)
                {
                    sb.append('\n');
                }
            }
        }

        return sb.toString();
    }

    /**
     * A value longer than 20 characters becomes its first 10 characters, "...", its last 10 and
     * its length in parentheses. "abcdefghijklmnopqrstuvwxyz" becomes "abcdefghij...qrstuvwxyz
     * (26)". Shorter values are returned unchanged.
     */
    public static String formatCookie(Cookie c)
    {
        String val = c.getValue();
        if (val.length() > 20)
        {
            StringBuilder buf = new StringBuilder();
            buf.append(val, 0, 10);
            buf.append("...");
            buf.append(val.substring(val.length() - 10));
            buf.append(" (").append(val.length()).append(')');
            val = buf.toString();
        }

        return val;
    }

    public static boolean isErrorStatus(int status)
    {
        return status >= BAD_REQUEST_STATUS;
    }

    /**
     * True for 300 through 399, both ends included.
     */
    public static boolean isRedirectStatus(int status)
    {
        return status >= 300 && status < 400;
    }

    /**
     * Returns -1 for null or unparsable input such as "12a".
     */
    public static long parseLongOrDefault(String str)
    {
        long result = -1;

        if (str != null)
        {
            try
            {
                result = Long.parseLong(str);
            }
            catch (NumberFormatException e)
            {
                //ignore
            }
        }

        return result;
    }

    /**
     * Joins the user name and password with ':', encodes the UTF-8 bytes with Base64Codec and puts
     * "Basic " in front, giving a complete Authorization header value.
     */
    public static String buildBasicAuth(String username, String password)
    {
        String usernamePassword = username + ':' +password;
        return "Basic " + Base64Codec.encodeChunked(StringUtils.getUtf8Bytes(usernamePassword), 0);
    }

    /**
     * Differs from buildBasicAuth only in passing both parts through UrlEncoder.encodeUtf8 first.
     */
    public static String encodeBasicAuth(String u, String p)
    {
        return buildBasicAuth(UrlEncoder.encodeUtf8(u), UrlEncoder.encodeUtf8(p));
    }

    /**
     * Only HTTP connections get the headers; any other URLConnection is left as it is.
     * addRequestProperty adds a value rather than replacing one, so a second call sends two
     * Authorization values. Connection: close is requested as well.
     */
    public static void addBasicAuthHeader(URLConnection conn, String username, String password)
    {
        if (conn instanceof HttpURLConnection)
        {
            conn.addRequestProperty("Authorization", buildBasicAuth(username, password));
            conn.addRequestProperty("Connection", "close");
        }
    }

    /**
     * Adds a basic authorization header for the proxy server if the system
     * policy is set to use proxy authentication.
     */
    public static void addProxyAuthHeader(URLConnection conn)
    {
        // Non-HTTP connections are ignored. The proxy user and password are read from the system
        // policy on each call, and the header is added only when proxy authentication is turned on
        // there.
        if (conn instanceof HttpURLConnection)
        {
            SystemPolicy systemPolicy = SystemManager.getInstance().getSystemPolicy();
            if (systemPolicy.isUseHttpProxyAuth())
            {
                conn.addRequestProperty("Proxy-Authorization", buildBasicAuth(systemPolicy.getHttpProxyUser(),
                                                                    systemPolicy.getHttpProxyPass()));
            }
        }
    }

    /**
     * Case-insensitive, because the name is lowercased before the lookup.
     */
    public static final boolean isStandardHeader(String headerName)
    {
        return STANDARD_HEADER_NAMES.containsKey(headerName.toLowerCase());
    }

    /**
     * Adds a basic authorization header for the proxy server if the system
     * policy is set to use proxy authentication.
     */
    public static void addProxyAuthHeaders(MultiMap headers)
    {
        // The system policy is read on each call, so a change to the proxy settings applies to the
        // next call.
        SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
        if (policy.isUseHttpProxyAuth())
        {
            headers.add("Proxy-Authorization", HttpUtil.buildBasicAuth(policy.getHttpProxyUser(), policy.getHttpProxyPass()));
        }
    }

    /**
     * Escapes the given <tt>String</tt> to make it safe to emit to a log file.
     *
     * @param s the string to sanitize
     * @param trim <tt>true</tt> to keep line breaks, folding a newline that is not followed by
     *             whitespace; <tt>false</tt> to escape line breaks like other control characters
     * @return the sanitized string
     */
    public static String sanitizeForLog(String s, boolean trim)
    {
        // Null in, null out. All output goes through a CopyOnWriteBuffer, so when nothing needs
        // escaping the same string object is returned and no copy is made.
        if (s == null)
        {
            return null;
        }

        int len = s.length();
        // Index of the last character, used to tell whether a CR or LF ends the string.
        int max = len-1;
        CopyOnWriteBuffer copy = new CopyOnWriteBuffer(s);

        for (int i = 0; i < len; i++)
        {
            char c = s.charAt(i);

            // With trim, a CR followed by LF is kept. A lone CR, including one at the very end, is
            // escaped.
            if (trim && (c == '\r'))
            {
                char next = 'X';    // assume not <crlf> if this is the end of the string
                if (i != max)
                {
                    next = s.charAt(i+1);
                }
                if (next != '\n')
                {
                    // escape what may be a lone <cr>
                    copy.startCopy(i);
                    // Caret notation: XOR with 0x40 maps 0x0D to 'M', so a lone CR prints as ^M.
                    copy.append('^').append((char)(c^0x40));
                    continue;
                }

                copy.append(c);
                continue;
            }
            else if (trim && (c == '\n'))
            {
                // With trim, an LF at the end, or one followed by anything other than a space or
                // tab, gets a space after it, so every continuation line in the log starts
                // indented. An LF already followed by a space or tab is copied with that
                // character, and the index skips past it.
                if (i == max)
                {
                    copy.startCopy(i);
                    copy.append(c).append(' ');
                    continue;
                }

                char next = s.charAt(i+1);

                if (next == ' ' || next == '\t')
                {
                    copy.append(c).append(next);
                    i++;
                }
                else
                {
                    copy.startCopy(i);
                    copy.append(c).append(' ');
                }

                continue;
            }

            // escape control characters that are likely to end up in a terminal
            if (c != '\t' && (c<' ' || c == 0x7f))
            {
                // Tabs pass through. Other codes below 0x20, and DEL, are written in caret
                // notation: 0x01 becomes ^A and 0x7F becomes ^?. Without trim this branch also
                // catches CR and LF, giving ^M and ^J.
                copy.startCopy(i);
                copy.append('^').append((char)(c^0x40));
                continue;
            }

            // copy printable character
            copy.append(c);
        }

        return copy.result();
    }

    /**
     * Lazy copy for sanitizeForLog. Appends are dropped until the first startCopy, which copies
     * the source prefix before index into a new buffer. The prefix can come from the source
     * because every character before the first change is output unchanged.
     */
    private static class CopyOnWriteBuffer
    {
        private final String source;

        private StringBuffer buff;

        CopyOnWriteBuffer(String source)
        {
            this.source = source;
        }

        void startCopy(int index)
        {
            if (buff == null)
            {
                // Twice the source length covers the case where every character turns into a
                // two-character escape.
                buff = new StringBuffer((source.length() << 1));
                buff.append(source, 0, index);
            }
        }

        CopyOnWriteBuffer append(char s)
        {
            if (buff != null)
            {
                buff.append(s);
            }
            return this;
        }

        /**
         * Returns the source itself when startCopy was never called.
         */
        String result()
        {
            return (buff == null ? source : buff.toString());
        }
    }

    /**
     * Masks credentials in a body before logging, choosing the rule by the Content-Type in the
     * action's read headers. Form bodies use SENSITIVE_PARAM_PATTERN, with the name in group 3 and
     * the value in group 4. Base types ending in /xml or +xml use XML_PASSWORD_PATTERN, and /json
     * uses JSON_TOKEN_PATTERN. Empty content, a missing or empty Content-Type, any other type, or
     * a type that ContentType cannot parse leaves the content unchanged.
     */
    public static String maskSensitiveBody(String content, ProcessState action)
    {
        String masked = content;

        if (!StringUtils.isEmpty(content))
        {
            String contentType = null;

            MultiMap headers = action.getHeadersForRead();
            if (headers != null)
            {
                contentType = headers.get("Content-Type");
            }

            if (!StringUtils.isEmpty(contentType))
            {
                try
                {
                    ContentType contentTypeObj = new ContentType(contentType);
                    // The base type drops parameters such as charset and is lowercased, so
                    // "Application/JSON; charset=utf-8" still takes the JSON branch.
                    String baseType = contentTypeObj.getBaseType().toLowerCase();

                    if ("application/x-www-form-urlencoded".equals(baseType))
                    {
                        masked = replaceMaskedGroups(content, SENSITIVE_PARAM_PATTERN, "", 3, 4);
                    }
                    else if (baseType.endsWith("/xml") || baseType.endsWith("+xml"))
                    {
                        Matcher matcher = XML_PASSWORD_PATTERN.matcher(content);
                        masked = matcher.replaceAll(XML_PASSWORD_REPLACEMENT);
                    }
                    else if (baseType.endsWith("/json"))
                    {
                        masked = replaceMaskedGroups(content, JSON_TOKEN_PATTERN, "", 2, 3);
                    }
                }
                catch (ParseException e) { /* unparsable content type, content is left as it is */}
            }
        }

        return masked;
    }

    /**
     * Replaces every match with the string from maskGroup; the whole match is replaced, not just
     * the masked group. With no match, the content is returned as it is. With the form pattern and
     * groups 3 and 4, "user=a&password=x" matches "&password=x" with key "password", maskGroup
     * returns "", and the result is "user=a".
     */
    public static String replaceMaskedGroups(String content, Pattern pattern, String substitute, final int nonMaskGroup, final int maskGroup)
    {
        String masked = content;
        Matcher matcher = pattern.matcher(content);

        if (matcher.find())
        {
            StringBuffer sb = new StringBuffer();
            do
            {
                String replacement = maskGroup(substitute, nonMaskGroup, maskGroup, matcher);

                matcher.appendReplacement(sb, replacement);
            }
            while (matcher.find());

            matcher.appendTail(sb);

            masked = sb.toString();
        }

        return masked;
    }

    /**
     * Picks the replacement for one match. If maskGroup exceeds the pattern's group count, the
     * caller's substitute is used. Otherwise the key is compared case-sensitively: "access_token"
     * and "refresh_token" give StringUtils.abbreviateEnds of the value, and every other key,
     * including "password", "secret_key" and "PASSWORD" (which the case-insensitive form pattern
     * matches), gives "".
     */
    public static String maskGroup(String substitute, final int nonMaskGroup, final int maskGroup, Matcher matcher)
    {
        String replacement;

        if (maskGroup > matcher.groupCount())
        {
            replacement = substitute;
        }
        else
        {
            String key = matcher.group(nonMaskGroup);
            String value = matcher.group(maskGroup);

            replacement = switch (key) {
                case "password",
                     "secret_key" ->
                        "";
                case "access_token", "refresh_token" -> "" + StringUtils.abbreviateEnds(value);
                default -> "";
            };
        }
        return replacement;
    }

    /**
     * Only exact uppercase PUT and POST with an empty content type get application/octet-stream.
     * Other methods, and requests that already name a type, are left alone.
     */
    public static void ensureContentType(ProcessState action)
    {
        String method = action.getHttpMethod();
        if (("PUT".equals(method) || "POST".equals(method))
                && StringUtils.isEmpty(action.getContentType()))
        {
            action.setContentTypeHeader("application/octet-stream");
        }
    }

    /**
     * When stripContentEncoding is false, borrows a filter from the pool and has it decode the
     * action's content from source. A RequestManagerException is logged at fine level and not
     * rethrown. When stripContentEncoding is true, nothing is borrowed and nothing is done.
     */
    public static void applySecondaryEncoding(ProcessState action, DataFunnel source, boolean stripContentEncoding,
                                        CodecPool codecPool, TypedLogger logger)
    {
        boolean aquired = false;
        RequestHandler encoder = null;
        try
        {
            if (!stripContentEncoding)
            {
                encoder = codecPool.acquireSimpleFilter();
                // Set only after acquire returns, so if acquire throws, the finally block releases
                // nothing.
                aquired = true;

                encoder.decodeContent(action, source);
            }
        }
        catch (RequestManagerException e)
        {
            if (logger.isFineEnabled())
            {
                logger.fine("HTPR_SECONDARY_ENCODE_FAILED", e);
            }
        }
        finally
        {
            if (aquired)
            {
                codecPool.release(encoder);
            }
        }
    }

    /**
     * Returns the action's response header map, creating it if needed, after two removal passes on
     * the action. The chain handler, when present, runs first, then the ready listener's
     * processor-specific pass. logFilteredChallenge then sees the map after both passes. Nothing
     * is caught here.
     */
    public static MultiMap prepareHeaders(ProcessState action, RequestReceiver readyListener) throws AbortException
    {
        MultiMap responseHeaders = action.getResponseHeadersOrCreate();

        HeaderRemover remover = action.getChainHandler();

        if (remover != null)
        {
            remover.removeHeaders(action);
        }

        // perform processor specific header removal
        readyListener.removeHeaders(action);


        HttpProcessor.logFilteredChallenge(responseHeaders, action);

        return responseHeaders;
    }

    /**
     * Returns null when the action has no request headers.
     */
    public static String getHeaderValue(ProcessState action, String key)
    {
        MultiMap headers = action.getRequestHeaders();
        if (headers == null)
        {
            return null;
        }

        return headers.get(key);
    }

    /**
     * Builds an enabled, uncached HTTP remote policy aimed at the URL's host and port. An
     * HttpRemotePolicy base is cloned so its other settings carry over; any other base, null
     * included, gives a new policy. A ValidationException from a setter is swallowed, so the
     * policy keeps only the settings applied before the failure.
     */
    public static HttpRemotePolicy createRemotePolicy(AbstractRemotePolicy basePolicy, String referenceName, URL url)
    {
        HttpRemotePolicy policy;

        if (basePolicy instanceof HttpRemotePolicy)
        {
            policy = (HttpRemotePolicy) basePolicy.clone();
        }
        else
        {
            policy = new HttpRemotePolicy();
        }

        // The scheme is compared case-insensitively, and only https marks the target as secure.
        boolean secure = HTTPS_SCHEME.equals(url.getProtocol().toLowerCase());

        try
        {
            int port;
            if (url.getPort() == -1)
            {
                port = url.getDefaultPort();
            }
            else
            {
                port = url.getPort();
            }

            policy.setReferenceName(referenceName);
            policy.disableCache();
            policy.setEnabled(true);
            policy.setRemoteServerIp(url.getHost());
            policy.setRemoteServerPort(port);

            // The system SSL initiation policy is applied only when the target is secure and the
            // policy was not already SSL-enabled, so a cloned base that already used SSL keeps its
            // own setting.
            if (secure && !policy.isRemoteServerSSLEnabled())
            {
                policy.setSSLInitiationPolicy(SystemManager.getInstance().getSystemPolicy().getSslInitiationPolicy());
            }

            policy.setRemoteServerSSLEnabled(secure);
        }
        catch (ValidationException e) { /*ignore*/ }

        return policy;
    }

    /**
     * Common view over the header stores this class formats. When isPresent is false,
     * forEachHeader returns before calling headerNames or headerValues.
     */
    public interface HeaderSource
    {
        Enumeration<String> headerValues(String headerName);
        Enumeration<String> headerNames();
        boolean isPresent();
    }

    /**
     * Adapter over a servlet request; a null request reports itself as not present.
     */
    private static class ServletRequestHeaders implements HeaderSource
    {
        private final HttpServletRequest request;

        public ServletRequestHeaders(HttpServletRequest request)
        {
            this.request = request;
        }

        @Override
        public Enumeration<String> headerNames()
        {
            return request.getHeaderNames();
        }

        @Override
        public Enumeration<String> headerValues(String headerName)
        {
            return request.getHeaders(headerName);
        }

        @Override
        public boolean isPresent()
        {
            return request != null;
        }
    }

    /**
     * Adapter over an HttpMessage's fields; a null message reports itself as not present.
     */
    private static class MessageHeaders implements HeaderSource
    {
        private final HttpMessage message;

        public MessageHeaders(HttpMessage message)
        {
            this.message = message;
        }

        @Override
        public Enumeration<String> headerNames()
        {
            return message.getFieldNames();
        }

        @Override
        public Enumeration<String> headerValues(String headerName)
        {
            return message.getFieldValues(headerName);
        }

        @Override
        public boolean isPresent()
        {
            return message != null;
        }
    }

    /**
     * Adapter over a connection's response headers, walked by position. headerIndex is shared with
     * the name enumeration: it starts at -1, headerNames sets it to 0 and may run only once, and
     * each nextElement moves it forward. headerValues ignores its argument and returns the value
     * at the current position, so it is correct only directly after nextElement. Repeated header
     * names show up as separate entries.
     */
    private static class ConnectionHeaders implements HeaderSource
    {
        private final HttpURLConnection connection;
        private       int               headerIndex = -1;

        public ConnectionHeaders(HttpURLConnection connection)
        {
            this.connection = connection;
        }

        @Override
        public Enumeration<String> headerNames()
        {
            // Refuses a second listing, because restarting would reset the position a reader may
            // still be using.
            if (headerIndex != -1)
            {
                throw new RuntimeException("Cannot call twice");
            }

            // Starting at 0 means the first nextElement reads position 1, so field 0, the status
            // line, is never listed. formatConnectionResponse logs it separately.
            headerIndex = 0;
            return new HeaderKeyEnumeration();
        }

        @Override
        public Enumeration<String> headerValues(String headerName)
        {
            return new SingleValueEnumeration(connection.getHeaderField(headerIndex));
        }

        @Override
        public boolean isPresent()
        {
            return connection != null;
        }

        private class HeaderKeyEnumeration implements Enumeration<String>
        {
            public HeaderKeyEnumeration()
            {
            }

            @Override
            public boolean hasMoreElements()
            {
                // Looks one position ahead; the listing ends at the first position with no value.
                return connection.getHeaderField(headerIndex + 1) != null;
            }

            @Override
            public String nextElement()
            {
                // Pre-increment moves the shared position and returns that field's key, and
                // headerValues then reads the value at the same position.
                return connection.getHeaderFieldKey(++headerIndex);
            }
        }

        /**
         * Yields its one value once, null included; forEachHeader turns a null value into empty
         * text.
         */
        private static class SingleValueEnumeration implements Enumeration<String>
        {
            private       boolean pending = true;
            private final String  value;

            public SingleValueEnumeration(String value)
            {
                this.value = value;
            }

            @Override
            public boolean hasMoreElements()
            {
                return pending;
            }

            @Override
            public String nextElement()
            {
                pending = false;
                return value;
            }
        }
    }

    /**
     * Appends UTF-8 URL-encoded key=value pairs from queryMap to an existing query. A non-empty
     * request is kept and followed by '&'. A key with a null array is written once as "key="
     * without encoding, each array value gives its own pair, and a null value becomes empty. Pair
     * order follows the map's key order. "a=1" with b mapped to ["2","3"] gives "a=1&b=2&b=3".
     */
    public static String buildQueryString(String request, Map<String, String[]> queryMap)
    {

        StringBuilder builder = new StringBuilder();
        if (!StringUtils.isEmpty(request))
        {
            builder.append(request);
            builder.append("&");
        }

        if (queryMap != null && !queryMap.isEmpty())
        {
            for (String key : queryMap.keySet())
            {
                String[] values = queryMap.get(key);
                if (values == null)
                {
                    builder.append(key).append("=");
                    builder.append("&");
                    continue;
                }

                for (String value : values)
                {
                    if (value == null)
                    {
                        value = "";
                    }

                    builder.append(UrlEncoder.encodeUtf8(key));
                    builder.append("=");
                    builder.append(UrlEncoder.encodeUtf8(value)).append("&");
                }
            }
        }

        // At this point every non-empty result ends with '&', so dropping the last character
        // removes it. An empty request with an empty map gives "".
        int length = builder.length();
        if (length > 0)
        {
            builder.deleteCharAt(length -1);
        }

        return builder.toString();
    }

    /**
     * Sets the keys in queryMap to the map's values in a request URI. With no '?', a '?' and the
     * pairs are appended. With '?' as the last character, the pairs follow it directly. Otherwise
     * the query is decoded and every key in queryMap is removed; if any was removed, the query is
     * rebuilt from what remains. "/p?a=1&b=2" with b mapped to ["3"] gives "/p?a=1&b=3".
     */
    public static String replaceQueryParams(String request, Map<String, String[]> queryMap)
    {
        int index = request.indexOf('?');
        StringBuilder builder = new StringBuilder();

        if (index == -1)
        {
            builder.append(request);
            builder.append("?");
        }
        else if (index + 1 < request.length())
        {
            UrlEncoded encoded = new UrlEncoded();
            boolean replaced = false;

            Iterator<String> presentKeys = queryMap.keySet().iterator();

            encoded.decode(request.substring(index + 1), "UTF-8");

            while (presentKeys.hasNext())
            {
                String nextKey = presentKeys.next();
                // remove returns the old entry for a key that was in the query, and any non-null
                // result means the query must be rebuilt.
                Object toss = encoded.remove(nextKey);
                if (toss != null)
                {
                    replaced = true;
                }
            }

            // When nothing was removed, the original request is kept exactly as written, and the
            // new pairs follow an '&'.
            if (replaced)
            {
                String encode = encoded.encode();
                builder.append(request, 0, index + 1);

                // If every existing pair was removed, only the text up to the '?' is kept before
                // the new pairs.
                if (!encode.isEmpty())
                {
                    builder.append(encode);
                    builder.append("&");
                }
            }
            else
            {
                builder.append(request);
                builder.append("&");
            }
        }
        else
        {
            builder.append(request);
        }

        builder.append(buildQueryString("", queryMap));

        return builder.toString();
    }

    /**
     * Runs after the field initializers above. It fills STANDARD_HEADER_NAMES with lowercase names
     * and builds INDENT from INDENT_WIDTH spaces. INDENT is assigned only here, so the margin
     * width is set through INDENT_WIDTH alone.
     */
    static
    {
       STANDARD_HEADER_NAMES.put("accept", "");
       STANDARD_HEADER_NAMES.put("accept-charset", "");
       STANDARD_HEADER_NAMES.put("accept-encoding", "");
       STANDARD_HEADER_NAMES.put("accept-ranges", "");
       STANDARD_HEADER_NAMES.put("age", "");
       STANDARD_HEADER_NAMES.put("allow", "");
       STANDARD_HEADER_NAMES.put("authorization", "");
       STANDARD_HEADER_NAMES.put("cache-control", "");
       STANDARD_HEADER_NAMES.put("connection", "");
       STANDARD_HEADER_NAMES.put("content-disposition", "");
       STANDARD_HEADER_NAMES.put("content-encoding", "");
       STANDARD_HEADER_NAMES.put("content-language", "");
       STANDARD_HEADER_NAMES.put("content-length", "");
       STANDARD_HEADER_NAMES.put("content-location", "");
       STANDARD_HEADER_NAMES.put("content-md5", "");
       STANDARD_HEADER_NAMES.put("content-range", "");
       STANDARD_HEADER_NAMES.put("content-type", "");
       STANDARD_HEADER_NAMES.put("cookie", "");
       STANDARD_HEADER_NAMES.put("date", "");
       STANDARD_HEADER_NAMES.put("etag", "");
       STANDARD_HEADER_NAMES.put("expect", "");
       STANDARD_HEADER_NAMES.put("expires", "");
       STANDARD_HEADER_NAMES.put("from", "");
       STANDARD_HEADER_NAMES.put("host", "");
       STANDARD_HEADER_NAMES.put("if-match", "");
       STANDARD_HEADER_NAMES.put("if-modified-since", "");
       STANDARD_HEADER_NAMES.put("if-none-match", "");
       STANDARD_HEADER_NAMES.put("if-range", "");
       STANDARD_HEADER_NAMES.put("if-unmodified-since", "");
       STANDARD_HEADER_NAMES.put("last-modified", "");
       STANDARD_HEADER_NAMES.put("location", "");
       STANDARD_HEADER_NAMES.put("max-forwards", "");
       STANDARD_HEADER_NAMES.put("pragma", "");
       STANDARD_HEADER_NAMES.put("proxy-authorization", "");
       STANDARD_HEADER_NAMES.put("range", "");
       STANDARD_HEADER_NAMES.put("referer", "");
       STANDARD_HEADER_NAMES.put("refresh", "");
       STANDARD_HEADER_NAMES.put("retry-after", "");
       STANDARD_HEADER_NAMES.put("server", "");
       STANDARD_HEADER_NAMES.put("set-cookie", "");
       STANDARD_HEADER_NAMES.put("", "");
       STANDARD_HEADER_NAMES.put("trailer", "");
       STANDARD_HEADER_NAMES.put("transfer-encoding", "");
       STANDARD_HEADER_NAMES.put("upgrade", "");
       STANDARD_HEADER_NAMES.put("user-agent", "");
       STANDARD_HEADER_NAMES.put("vary", "");
       STANDARD_HEADER_NAMES.put("via", "");
       STANDARD_HEADER_NAMES.put("warn", "");
       STANDARD_HEADER_NAMES.put("warning", "");
       STANDARD_HEADER_NAMES.put("www-authenticate", "");

        StringBuilder sb = new StringBuilder(INDENT_WIDTH);
        for (int i = 0; i < INDENT_WIDTH; i++)
        {
            sb.append(" ");
        }
        INDENT = sb.toString();
    }

    /**
     * Case-insensitive; null or empty input gives false.
     */
    public static final boolean isNoBodyMethod(String method)
    {
        boolean result = false;

        if (!StringUtils.isEmpty(method))
        {
            result = "GET".equalsIgnoreCase(method) ||
                        "HEAD".equalsIgnoreCase(method) ||
                        "OPTIONS".equalsIgnoreCase(method) ||
                        "DELETE".equalsIgnoreCase(method);
        }

        return result;
    }

    /**
     * Case-insensitive; null or empty input gives false.
     */
    public static final boolean isBodyMethod(String method)
    {
        boolean result = false;

        if (!StringUtils.isEmpty(method))
        {
            result = "PUT".equalsIgnoreCase(method) ||
                        "POST".equalsIgnoreCase(method) ||
                        "DELETE".equalsIgnoreCase(method);
        }

        return result;
    }

    public static boolean isNotModified(ProcessState action)
    {
        String method = action.getHttpMethod();
        int length = action.getContentLength();
        return "GET".equals(method) && length == 304;
    }

    /**
     * Copies path, domain, comment and max age onto target; name, value, secure flag and version
     * are not touched. An empty source domain is written as an empty string.
     */
    public static void copyCookieAttributes(Cookie source, Cookie target)
    {
        target.setPath(source.getPath());

        String domain = source.getDomain();

        if (StringUtils.isEmpty(domain))
        {
            target.setDomain("");
        }
        else
        {
            target.setDomain(domain);
        }

        target.setComment(source.getComment());
        target.setMaxAge(source.getMaxAge());
    }

    /**
     * Starts from the socket's remote address. When the system policy turns on the client IP
     * header, the first comma-separated entry of that header replaces it, but only if
     * AddressValidator accepts the entry. A rejected entry is logged at fine level with the header
     * name, and the remote address is kept. A header value "a, b" offers "a".
     */
    public static String getClientIp(HttpServletRequest request)
    {
        SystemPolicy policy = SystemManager.getInstance().getSystemPolicy();
        String clientIp = request.getRemoteAddr();

        if (policy.isUseClientIpHeader())
        {
            String clientIpHeader = policy.getClientIpHeader();
            String forwardedFor = getFirstHeaderValue(request, clientIpHeader);

            if (StringUtils.isEmpty(forwardedFor))
            {
                return clientIp;
            }

            // Ensure the header holds a valid address.
            if (AddressValidator.isValidHost(forwardedFor))
            {
                clientIp = forwardedFor;
            }
            else if (LOGGER.isFineEnabled())
            {
                LOGGER.fine("HTPR_INVALID_CLIENT_IP", new String[] {forwardedFor, clientIpHeader});
            }
        }

        return clientIp;
    }

    private static String getFirstHeaderValue(HttpServletRequest request, String header)
    {
        // A blank or missing header is returned as it is, and getClientIp then keeps the remote
        // address. Otherwise the text before the first comma is returned untrimmed.
        String fullHeader = request.getHeader(header);
        if (!StringUtils.isBlank(fullHeader))
        {
            String[] split = fullHeader.split(",");
            return split[0];
        }

        return fullHeader;
    }
}
