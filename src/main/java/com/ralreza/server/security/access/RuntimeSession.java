/*
 * Describes one runtime login session as SessionManager caches and stores it. The inherited
 * session context supplies the user, token, times and timeouts, and the fields here add the client
 * host, the cookie's name, path and domain, the policy display name and type, and the persistence
 * and sharing flags. The token is the context's session name, and it is the key under which the
 * session is cached and stored. PolicyType links a policy to a project node type and to the symbol
 * written to stored records.
 */
package com.ralreza.server.security.access;

import com.ralreza.server.process.node.NodeType;

import java.util.concurrent.TimeUnit;

/**
 * A login session of a runtime request, kept by its token in a cookie cache and, for persistent
 * sessions, in a database: besides the session context it knows the session cookie (name, path,
 * domain), the policy it was made for, and how it is shared and stored.
 */
public class RuntimeSession extends SessionContext {

    /**
     * The kind of policy a session was made for, with the symbol it is stored under.
     */
    public enum PolicyType {
        XML_POLICY("xml", NodeType.FS_PROJECT_NODE),
        JSON_POLICY("json", NodeType.JSON_PROJECT_NODE),
        HTML_POLICY("html", NodeType.HTML_PROJECT_NODE),
        REST_POLICY("rest", NodeType.REST_PROJECT_NODE),
        WSDL_POLICY("wsdl", NodeType.FS_WSDL_PROJECT_NODE),
        STS_POLICY("sts", NodeType.FS_STS_PROJECT_NODE),
        OAUTH_POLICY("oauth", NodeType.OAUTH_PROJECT_NODE),
        OPENAPI_POLICY("openapi", NodeType.OPENAPI_PROJECT_NODE);

        private final String symbol;

        private final NodeType nodeType;

        PolicyType(final String symbol, final NodeType nodeType) {
            this.symbol = symbol;
            this.nodeType = nodeType;
        }

        /**
         * @return the type of the project nodes whose sessions are of this type
         */
        public NodeType getNodeType() {
            return nodeType;
        }

        /**
         * @return the symbol the type is stored under
         */
        public String getSymbol() {
            return symbol;
        }
    }

    /**
     * Kept here as well as passed to the superclass, and returned by getClientHost.
     */
    private final String clientHost;

    /**
     * Stays XML_POLICY unless set, the same type loadSession uses when there is no project node.
     */
    private PolicyType policyType = PolicyType.XML_POLICY;

    private String cookieName;

    /**
     * Part of every cache key: alone for non-shared caches, after the cookie domain and a space
     * for shared ones.
     */
    private String cookiePath;

    private String cookieDomain;

    /**
     * Groups the non-shared caches of a policy type, and is stored as the record's policy name.
     */
    private String displayName;

    private String databasePolicyName;

    /**
     * Names the database policy SessionManager looks up before storing or deleting this session's
     * row.
     */
    private String databaseName;

    /**
     * SessionManager writes and deletes database rows only for sessions with this flag set.
     */
    private boolean persistent;

    private boolean shareSessions;

    /**
     * Chooses the cache group SessionManager uses: the groups keyed by cookie name when true, the
     * per-policy groups otherwise.
     */
    private boolean shared;

    private long updateTime;

    /**
     * A session that only names a cookie, to look up or remove the stored one.
     */
    public RuntimeSession() {
        // Null user, token and host, with a zero instance number, expiry and idle timeout, so
        // isExpired is true for any time of 0 or later.
        this(null, null, null, 0, 0L, 0L);
    }

    /**
     * @param user the user of the session
     * @param sessionId the session token
     * @param clientHost the host the session was made from
     * @param instanceNumber the instance number
     * @param expiryTime the lifetime of the session, in milliseconds
     * @param idleTimeout the idle timeout, in milliseconds
     */
    public RuntimeSession(final AccessUser user, final String sessionId, final String clientHost,
                          final int instanceNumber, final long expiryTime, final long idleTimeout) {
        super(user, sessionId, clientHost, instanceNumber, expiryTime, idleTimeout);
        this.clientHost = clientHost;
    }

    /**
     * @return the session token, the value of the session cookie
     */
    public String getToken() {
        return getSessionName();
    }

    public String getClientHost() {
        return clientHost;
    }

    /**
     * @return the login name of the session's user; the session's user name without a user
     */
    public String getLoginName() {
        return getUser() == null ? getUserName() : getUser().getUsername();
    }

    /**
     * @return whether the session has expired or been idle too long at the given time
     */
    public boolean isExpired(final long now) {
        // The expiry is an absolute time, and the idle test applies only with a positive timeout.
        // With an idle timeout of 1,000 and a last access at 5,000, a time of 6,000 is not idle
        // and 6,001 is; any time at or past the expiry counts as expired.
        return now >= getExpiryTime()
                || (getIdleTimeout() > 0 && now - getLastAccessTime() > getIdleTimeout());
    }

    /**
     * @return the idle timeout, in seconds
     */
    public long getIdleSeconds() {
        // Truncates: 90,500 ms gives 90 seconds, and anything under 1,000 ms gives 0.
        return TimeUnit.MILLISECONDS.toSeconds(getIdleTimeout());
    }

    public PolicyType getPolicyType() {
        return policyType;
    }

    public void setPolicyType(final PolicyType policyType) {
        this.policyType = policyType;
    }

    public String getCookieName() {
        return cookieName;
    }

    public void setCookieName(final String cookieName) {
        this.cookieName = cookieName;
    }

    public String getCookiePath() {
        return cookiePath;
    }

    public void setCookiePath(final String cookiePath) {
        this.cookiePath = cookiePath;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    public void setCookieDomain(final String cookieDomain) {
        this.cookieDomain = cookieDomain;
    }

    /**
     * @return the display name of the policy the session was made for
     */
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public String getDatabasePolicyName() {
        return databasePolicyName;
    }

    public void setDatabasePolicyName(final String databasePolicyName) {
        this.databasePolicyName = databasePolicyName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(final String databaseName) {
        this.databaseName = databaseName;
    }

    /**
     * @return whether the session is stored in a database
     */
    public boolean isPersistent() {
        return persistent;
    }

    public void setPersistent(final boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * @return whether the system shares sessions between policies
     */
    public boolean isShareSessions() {
        return shareSessions;
    }

    public void setShareSessions(final boolean shareSessions) {
        this.shareSessions = shareSessions;
    }

    /**
     * @return whether this session is kept with the shared sessions
     */
    public boolean isShared() {
        return shared;
    }

    public void setShared(final boolean shared) {
        this.shared = shared;
    }

    /**
     * @return when the stored session was last written, in milliseconds
     */
    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(final long updateTime) {
        this.updateTime = updateTime;
    }
}
