package com.ralreza.server.listener.http;

import com.ralreza.server.idp.ConstraintException;
import com.ralreza.server.idp.IdpCriterion;
import com.ralreza.server.idp.IdpManager;
import com.ralreza.server.listener.AbortException;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.error.ErrorInfo;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.servlet.http.HttpServletRequest;

import org.mortbay.util.URI;

/**
 * The trailing filter class that matches the request path and query
 * against a pattern and optionally rewrites it.
 *
 */
public class UriPatternFilter {
    private static final TypedLogger log = LoggingManager.getInstance().getSystemLogger();
    private final boolean rewrite;
    private static final boolean debugEnabled = false;
    private Pattern pattern;
    private final String regex;
    private final String replacement;

    public UriPatternFilter(boolean rewrite, String regex, String replacement) {
        this.rewrite = rewrite;
        this.regex = regex;
        this.replacement = replacement;
        try {
            // A pattern that fails to compile leaves pattern null, and every request then counts
            // as unmatched.
            pattern = Pattern.compile(this.regex, Pattern.DOTALL);

        }
        catch (PatternSyntaxException e) {
            log.warning("FSRV_REGEXP_SYNTAX_ERROR", new Object[] { this.regex });
        }
    }

    /**
     * Records an unmatched request in the IDP when the state has a body.
     * A constraint violation is rethrown with an AbortException as its cause.
     *
     * @param state The state of the message.
     */
    public void applyUnmatched(ProcessState state) throws ConstraintException, AbortException, LowMemoryException {
        // Nothing is recorded for requests without a body. A constraint violation is rethrown
        // carrying the no-match error info as an AbortException cause.
        if (state.isBodyPresent()) {
            String path = state.getDomain();
            if (log.isInfoEnabled()) {
                log.info("FSRV_TRAILING_FILTER_NO_MATCH", new Object[] { path, regex });
            }

            try {
                IdpManager.getInstance().recordNamedValue(Integer.valueOf(IdpCriterion.EVT_NO_HTTP_FILTER_MATCH.getId()),
                        "", "", state);
            }
            catch (ConstraintException e) {
                ErrorInfo errorInfo = ErrorInfo.trailingFilterNoMatch(path, regex);
                e.initCause(new AbortException(errorInfo));
                throw e;
            }
        }
    }

    /**
     * Attempt to match a request URI off of the servlet path, append
     * the query string, and optionally perform a replacement. This method
     * updates the state object to reflect whether the request matched.
     *
     * @param state   The process state.
     * @param request The original servlet request.
     * @throws AbortException if the replacement fails or if the remaining
     *                        path starts with a percent escape
     */
    public void matchRequest(ProcessState state, final HttpServletRequest request) throws AbortException {
        // The servlet path is decoded but the URI is raw, so the raw prefix length must allow for
        // escapes. For example, URI "/a%20b/c" with servlet path "/a b" leaves "/c".
        String path = stripPrefix(request.getRequestURI(), request.getServletPath(), false);
        String query = request.getQueryString();
        String domainValue = appendQuery(path, query);

        state.setDomain(domainValue);

        final boolean unmatched;

        // First check for matching in order to determine if the request needs to be modified.
        Matcher matcher = pattern == null ? null : pattern.matcher(domainValue);
        // matches() needs the whole path plus query to match, not just part of it.
        if (matcher == null || !matcher.matches()) {
            unmatched = true;
            if (rewrite) {
                StringBuilder buffer = BufferPool.getStringBuilder();
                try {
                    buffer.append(path);
                    if (query != null) {
                        buffer.append("?").append(query);
                    }
                    state.setServletPath(buffer.toString());
                }
                finally {
                    BufferPool.release(buffer);
                }
            }
        } else {
            unmatched = false;
            if (rewrite) {
                StringBuffer buffer = BufferPool.getStringBuffer();
                try {
                    // Because matches() covered the whole input, this appends only the
                    // replacement, with group references like $1 expanded. A bad reference becomes
                    // a server fault.
                    matcher.appendReplacement(buffer, replacement);
                    // The string is taken before the finally block returns the buffer to the pool.
                    state.setServletPath(buffer.toString());
                }
                catch (Exception e) {
                    log.warning("FSRV_FAILED_TO_REPLACE", e);
                    throw new AbortException(ErrorInfo.serverFault(ResourceBundleWrapper.LOGGING.getString("FSRV_FAILED_TO_REPLACE")));
                }
                finally {
                    BufferPool.release(buffer);
                }
            }
        }
        // Not reached when an AbortException is thrown, so the state is then left unchanged.
        state.setUnmatchedAllowed(unmatched);
    }

    /**
     * Append the query string to the path, rejecting a path that starts
     * with a percent escape.
     *
     * @param path  The path, without the domain or query
     * @param query The <em>raw</em> query string, which is not to be decoded.
     * @return a String consisting of the path and raw query
     * @throws AbortException if the path starts with '%'
     */
    private String appendQuery(String path, String query) throws AbortException {
        StringBuilder buffer = BufferPool.getStringBuilder();
        try {
            // Reject a raw path that starts with an escape
            if (path.length() > 0 && path.charAt(0) == '%') {
                throw new AbortException(ErrorInfo.notFound(ResourceBundleWrapper.LOGGING.getString("ERRHAND_NOT_FOUND")));
            }
            buffer.append(path);
            if (query != null) {
                buffer.append("?").append(query);
            }
            return buffer.toString();
        }
        finally {
            BufferPool.release(buffer);
        }
    }

    /**
     * Determine the length of the raw prefix that corresponds to the decoded
     * base, counting each percent escape as three characters, and strip it off.
     *
     * @param path The raw path
     * @param base The decoded version of the path
     * @param strict True to do a strict comparison, false to skip
     */
    static String stripPrefix(String path, String base, boolean strict) {
        int size = base.length();
        int delta = countPercent(path, size);
        size += delta * 2;
        // Non-strict mode trusts the caller; a computed size past the path end makes substring
        // throw StringIndexOutOfBoundsException.
        if (strict) {
            // Do some validation
            if (size > path.length()) {
                throw new IllegalArgumentException();
            }
            if (!StringUtils.equalsNullSafe(base, URI.decodePath(path.substring(0, size)))) {
                throw new IllegalArgumentException();
            }
        }
        return path.substring(size);
    }

    /**
     * Determine the number of escaped characters in a string.
     *
     * @param s   The string to search
     * @param end The index after the last character to examine.
     */
    static int countPercent(String s, int end) {
        int count = 0;
        int i = s.indexOf('%', 0) + 1;
        if (i > 0) {
            // Each escape "%xx" is three raw characters for one decoded character, so the scan
            // window grows by 2 per hit. For "/a%20b%21c" with end 4, this counts 1, because the
            // second '%' lies past the widened end of 6. Any '%' is counted, without checking what
            // follows it.
            while (i <= end) {
                count++;
                end += 2;
                i = s.indexOf('%', i) + 1;
                if (i < 1) {
                    break;
                }
            }
        }
        return count;
    }
}
