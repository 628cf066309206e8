/*
 * Keeps two kinds of session state. Session contexts live in one map keyed by session name and
 * guarded by that map's own lock. Runtime cookie sessions live in CookieCaches, reached through
 * two-level maps: per policy type by display name, or in shared mode by cookie name, then by a
 * path or domain-and-path key. Persistent cookies are also written to and deleted from a database
 * through ArchiveAccess, with their user carried as a SAML payload built by buildSamlBytes and
 * read back by parseSamlDocument and toRuntimeSession. Static timer state, shared by all
 * instances, runs the idle cleanup and the per-database expiry tasks.
 */
package com.ralreza.server.security.access;

import com.ralreza.auth.ExternalUser;
import com.ralreza.server.SystemManager;
import com.ralreza.server.ValidationException;
import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.NamespaceManager;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.node.FSProjectNode;
import com.ralreza.server.process.node.NodeType;
import com.ralreza.server.process.task.Document;
import com.ralreza.server.process.task.Saml;
import com.ralreza.server.repository.PreferencesWrapper;
import com.ralreza.server.security.access.RuntimeSession.PolicyType;
import com.ralreza.util.DateHelper;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.HexCodec;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;

import org.apache.xerces.parsers.SAXParser;
import org.apache.xerces.xni.parser.XMLInputSource;
import org.xml.sax.SAXException;

/**
 * The Session Manager manages all active session contexts and the cookie sessions.
 * SessionContext objects are keyed by session name.
 */
public class SessionManager {
    /**
     * Starting value of sessionLimit, the session count at which addSession considers doubling it.
     */
    public static final int DEFAULT_CAPACITY = 20;
    /**
     * Used through setMaxAge as the size limit of every CookieCache created afterwards: 20000
     * entries per cache on amd64, 2000 otherwise.
     */
    public static final int MAX_SESSIONS = (SystemUtil.isAmd64() ? 20000 : 2000);
    /**
     * Used both as the name of the preferences child node and as the int key inside it that
     * getStoredTimeout reads.
     */
    private static final String SESSION_KEY = "session";
    /**
     * Counted in random bytes, so a generated token is 80 hex characters long.
     */
    private static final int TOKEN_LENGTH = 40;
    /**
     * 3600 seconds. Every newly created cookie cache gets this as its entry expiration.
     */
    public static final int SESSION_TIMEOUT_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);
    /**
     * The constructor applies these 60 minutes both as the isActive timeout and as the cleanup
     * period.
     */
    private static final int DEFAULT_TIMEOUT_MINUTES = (int) TimeUnit.HOURS.toMinutes(1);
    private static final TypedLogger LOG = LoggingManager.getInstance().getSystemLogger();
    /**
     * Joins the two parts of a shared cache key: with cookie domain "d" and cookie path "/app",
     * getCookieCache and buildCookieCaches both use "d /app".
     */
    public static final char SEPARATOR = ' ';

    /**
     * Shared by all instances and set once in the static block below.
     */
    private static SecureRandom RANDOM;

    /**
     * Only ever doubled by addSession, never lowered, so once it has grown to 40 the session count
     * is compared with 40 from then on.
     */
    private int sessionLimit = DEFAULT_CAPACITY;
    /**
     * Insertion ordered, so getSessions returns contexts in the order they were first added;
     * re-adding a name keeps its old position.
     */
    private final Map<String, SessionContext> sessions = new LinkedHashMap<>();
    /**
     * For one policy type, a map from policy display name to its group of caches, each group keyed
     * by cookie path. getPolicyCaches picks the map by type, and clearAllCaches swaps every such
     * map for a new empty one.
     */
    private Map<String, Map<String, CookieCache>> xmlPolicyCaches;
    private Map<String, Map<String, CookieCache>> wsdlPolicyCaches;
    private Map<String, Map<String, CookieCache>> stsPolicyCaches;
    private Map<String, Map<String, CookieCache>> oauthPolicyCaches;
    private Map<String, Map<String, CookieCache>> htmlPolicyCaches;
    private Map<String, Map<String, CookieCache>> restPolicyCaches;
    private Map<String, Map<String, CookieCache>> jsonPolicyCaches;
    private Map<String, Map<String, CookieCache>> openApiPolicyCaches;
    /**
     * Shared-mode groups, used by all policy types alike: cookie name to a group keyed by cookie
     * domain, a space and cookie path.
     */
    private Map<String, Map<String, CookieCache>> cookieCachesByName;
    /**
     * Passed as the size limit to every CookieCache created; the constructor sets it to
     * MAX_SESSIONS.
     */
    private int maxAge;

    static {
        try {
            // Any failure to get this algorithm from this provider falls back to the platform
            // default SecureRandom, so RANDOM is never left null.
            RANDOM = SecureRandom.getInstance("SHA1PRNG", "SUN");
        } catch (Exception e) {
            RANDOM = new SecureRandom();
        }
    }

    //--------------------- Timer ----------------------//

    private static final boolean ENABLED = true;
    /**
     * The timer state is static, so it is shared by every instance, and it is touched only while
     * holding timerLock.
     */
    private static Map<String, TimerTask> timerTasks;
    /**
     * One daemon Timer runs the cleanup task and every expiry task. It is null before first use
     * and after stopTimer, and scheduleCleanup or scheduleExpiry creates it again.
     */
    private static Timer timer;
    /**
     * The currently scheduled cleanup task, whose remaining time scheduleCleanup reads when it
     * replaces it.
     */
    private static IdleCheckTask cleanupTask;

    /**
     * Private and static, so only this class's timer methods synchronize on it, across all
     * instances.
     */
    private static final Object timerLock = new Object();
    /**
     * Static, so setTimeoutMinutes on any instance changes the result of isActive for all
     * sessions.
     */
    private static int timeoutMinutes;

    /**
     * Fills every cache field with an empty map. timerTasks is static, so assigning it here also
     * hands earlier instances a new empty map.
     */
    public SessionManager() {
        xmlPolicyCaches = new LinkedHashMap<>();
        wsdlPolicyCaches = new LinkedHashMap<>();
        stsPolicyCaches = new LinkedHashMap<>();
        htmlPolicyCaches = new LinkedHashMap<>();
        restPolicyCaches = new LinkedHashMap<>();
        jsonPolicyCaches = new LinkedHashMap<>();
        cookieCachesByName = new LinkedHashMap<>();
        oauthPolicyCaches = new LinkedHashMap<>();
        openApiPolicyCaches = new LinkedHashMap<>();
        if (ENABLED) {
            timerTasks = new HashMap<String, TimerTask>();
        }
        // Creating an instance already starts the daemon cleanup timer, through setTimeoutMinutes.
        setMaxAge(MAX_SESSIONS);
        setTimeoutMinutes(DEFAULT_TIMEOUT_MINUTES);
    }

    /**
     * Read each time a cache is created, in getCookieCache, listCookieSessions and
     * buildCookieCaches.
     */
    public int getMaxAge() {
        return maxAge;
    }

    /**
     * Caches that already exist keep the limit they were made with.
     */
    public void setMaxAge(int i) {
        this.maxAge = i;
    }

    /**
     * Retrieves all active session contexts.
     *
     * @return All the active session contexts.
     */
    public Collection<SessionContext> getSessions() {
        // Returns a copy taken under the lock, so callers can iterate it, or log sessions out
        // while iterating, without holding the lock.
        synchronized (sessions) {
            return new ArrayList<>(sessions.values());
        }
    }

    /**
     * Adds the specified session context.
     *
     * @param q A session context.
     */
    public void addSession(SessionContext q) {
        // put replaces an entry with the same session name, so re-adding a session does not grow
        // the map. With the default limit of 20, adding the 20th distinct session doubles the
        // limit to 40, and later 80. This happens only if AccessManager also reports exactly that
        // many active sessions.
        boolean double_limit;
        synchronized (sessions) {
            sessions.put(q.getSessionName(), q);
            double_limit = sessions.size() == sessionLimit;
        }
        if (double_limit
                && AccessManager.getInstance().getActiveSessions().size() == sessionLimit) {
            sessionLimit <<= 1; // double it
        }
    }

    /**
     * Removes (terminates) the specified session context.
     *
     * @param sessionName The session's unique name.
     * @return The removed session.
     */
    public SessionContext removeSession(String sessionName) {
        SessionContext removed;
        synchronized (sessions) {
            removed = sessions.remove(sessionName);
        }
        // toString is only built when FINER logging is on.
        if (LOG.isFinerEnabled() && removed != null) {
            String user = removed.toString();
            LOG.finer("Removing session: " + user);
        }
        return removed;
    }

    /**
     * Obtains the specified session context.
     *
     * @param sessionName The session's unique name.
     * @return The associated session context.
     */
    public SessionContext getSession(String sessionName) {
        synchronized (sessions) {
            return sessions.get(sessionName);
        }
    }

    /**
     * Tests against the current wall-clock time; the two-argument form lets a caller test many
     * sessions against one fixed time.
     */
    public static boolean isActive(SessionContext session) {
        return isActive(session, System.currentTimeMillis());
    }

    /**
     * A null session is never active. The test is strict: with a 60 minute timeout, a session last
     * used 59 minutes ago is active, and one last used exactly 60 minutes ago is not.
     */
    public static boolean isActive(SessionContext session, long currentTime) {
        return session != null
                && (currentTime - session.getLastAccessTime()) < TimeUnit.MINUTES.toMillis(timeoutMinutes);
    }

    /**
     * Changes the timeout for every instance and reschedules the shared cleanup task with min
     * minutes as its period. min must be positive, since Timer.scheduleAtFixedRate rejects a
     * period of zero or less with IllegalArgumentException.
     */
    public void setTimeoutMinutes(int min) {
        timeoutMinutes = min;
        scheduleCleanup(min);
    }

    /**
     * A cancelled TimerTask cannot be scheduled again, so each reschedule creates a new task. The
     * new task first runs when the old one would have run, but no later than one new period. If
     * the old task had 20 minutes left, a new 60 minute period first runs after 20 minutes, and a
     * new 10 minute period after 10.
     */
    private void scheduleCleanup(int min) {
        if (ENABLED) {
            synchronized (SessionManager.timerLock) {
                // Created lazily, and created again after stopTimer. It is a daemon thread, so it
                // does not keep the JVM alive.
                if (timer == null)
                    timer = new Timer("Session Manager", true);

                // The period in milliseconds: 60 minutes gives 3,600,000.
                long defaultDelay = TimeUnit.MINUTES.toMillis(min);
                long delay;
                if (cleanupTask == null) {
                    delay = defaultDelay;
                } else {
                    // The old task is cancelled before its replacement is scheduled, so only one
                    // cleanup task is live on the timer.
                    cleanupTask.cancel();
                    delay = cleanupTask.getRemainingTime();
                }
                cleanupTask = new IdleCheckTask(defaultDelay);
                // Fixed rate, so later runs keep to the schedule set by the first run instead of
                // drifting when one run starts late.
                timer.scheduleAtFixedRate(
                        cleanupTask,
                        Math.min(delay, defaultDelay),
                        defaultDelay
                );
            }
        }
    }

    /**
     * The map is keyed by session name, so the argument must be a session name for this to return
     * true.
     */
    public boolean hasSession(String token) {
        return sessions.get(token) != null;
    }

    //------------------------------------ SSO Methods ------------------------------------//

    private CookieCache getCookieCache(boolean shared, String cookieName, String cookieDomain,
                                       String domainName, String displayName, PolicyType type) {
        // Shared caches are grouped by cookieName and keyed by domainName, a space and
        // cookieDomain; non-shared ones are grouped by displayName within the policy type's map
        // and keyed by cookieDomain alone. Callers pass the session's cookie path as cookieDomain
        // and its cookie domain as domainName.
        Map<String, CookieCache> cookiesByDomain;
        String domain;

        if (shared) {
            cookiesByDomain = getCookieCachesFor(cookieName);
            domain = domainName + SEPARATOR + cookieDomain;
        } else {
            cookiesByDomain = getNamedCaches(displayName, type);
            domain = cookieDomain;
        }
        CookieCache cookieStore;
        // Locking the group map means two threads asking for the same key get one cache, not two.
        synchronized (cookiesByDomain) {
            cookieStore = cookiesByDomain.get(domain);
            if (cookieStore == null) {
                // A new cache takes its size limit from getMaxAge at the moment it is created.
                cookieStore = new CookieCache(getMaxAge());
                cookieStore.setExpirationSeconds(SESSION_TIMEOUT_SECONDS);
                cookiesByDomain.put(domain, cookieStore);
            }
        }
        return cookieStore;
    }

    /**
     * Adds a cookie session to the cookie session store.
     * Deletes any prior entry already in the store for the given name and domain.
     *
     * @param cookie a fully populated cookie session instance.
     * @param sequence the lifetime of the cache entry in seconds.
     * @param status the cookie event status.
     */
    public void storeSession(RuntimeSession cookie, int sequence, ProcessState status)
        throws LowMemoryException {
        // The locals hold, in order, the session's cookie name, cookie path, cookie domain and
        // display name, which getCookieCache receives as cookieName, cookieDomain, domainName and
        // displayName.
        boolean shared = cookie.isShared();
        String userName = cookie.getCookieName();
        String domainName = cookie.getCookiePath();
        String cookieName = cookie.getCookieDomain();
        String cookieDomain = cookie.getDisplayName();
        PolicyType policyType = cookie.getPolicyType();

        // Argument order matters here; see getCookieCache.
        CookieCache cookieCache = getCookieCache(
                shared, userName, domainName, cookieName, cookieDomain, policyType
        );
        String token = cookie.getToken();
        // The memory entry comes first, with sequence as its lifetime in seconds. putWithExpiry
        // may throw LowMemoryException, which ends the method before any database write.
        cookieCache.putWithExpiry(token, cookie, sequence);

        // A copy is written only for persistent cookies whose database policy exists and is
        // enabled. Otherwise the cookie lives only in memory.
        if (cookie.isPersistent()) {
            DatabaseManager dm = DatabaseManager.getInstance();
            String dbName = cookie.getDatabaseName();
            // The database comes from the session's own databaseName, not from a project node.
            DatabasePolicy databasePolicy = dm.getDatabasePolicy(dbName);
            if (databasePolicy != null && databasePolicy.isEnabled()) {
                CookieRecord rec = new CookieRecord();
                CookieStoreRequest csr = new CookieStoreRequest();
                ArchiveAccess aa = new ArchiveAccess();

                // Times come from the session context: its start time becomes the record's
                // creation time, and its last access the last-seen time.
                rec.setCreationTime(cookie.getStartTime());
                rec.setLastSeen(cookie.getLastAccessTime());
                // These record fields are read back by toRuntimeSession, which maps them onto the
                // session fields. Any change here must be made there too.
                rec.setCookie(token);
                // Marks the row with the name of the system that wrote it.
                rec.setSourceId(SystemUtil.getSystemName());
                rec.setPolicyName(cookieDomain);
                // The policy type is stored by its symbol, such as "xml" for XML_POLICY.
                rec.setPolicyType(policyType.getSymbol());
                rec.setCookieName(userName);
                rec.setCookiePath(domainName);
                rec.setCookieDomain(cookieName);
                rec.setShareSessions(shared);

                csr.setRecord(rec);
                csr.setDatabaseName(databasePolicy.getReferenceName());
                csr.setArchive(aa);
                // A failure to build or store the payload is logged and swallowed. The in-memory
                // entry stays, and expiry is scheduled only after a successful store.
                try {
                    // buildSamlBytes calls methods on the session's user, so a session without one
                    // fails here and is logged like any other store failure, since every Exception
                    // is caught.
                    byte[] xmlBytes = buildSamlBytes(cookie, status);
                    rec.setSaml(xmlBytes);
                    aa.storeCookie(csr, status);
                    // Runs only after storeCookie has returned, and adds timer tasks only the
                    // first time a database name is seen.
                    scheduleExpiry(dbName);
                } catch (Exception e) {
                    LOG.warning("COOKIE_DATA_DATABASE_STORE_FAILED", e);
                }
            }
        }

        if (LOG.isFineEnabled()) {
            // Only an abbreviated form of the token is logged.
            String abbreviatedToken = StringUtils.abbreviateEnds(token);
            // Logged with the cookie name, the shortened token, the client host and the cookie
            // path.
            LOG.fine("SESSION_MANAGER_ADD_COOKIE", new Object[] {
                    userName, abbreviatedToken, cookie.getClientHost(), domainName
            });
        }
    }

    /**
     * Removes all cookies with the corresponding cookie name and cookie domain.
     *
     * @param userName the user name.
     * @param domainName the cookie domain name.
     * @param cookieName the cookie name.
     * @param cookieDomain the cookie application path.
     * @param policyType the cookie policy type.
     * @param isShared true for shared sessions.
     */
    public void deleteAllCookies(final String userName, String domainName, String cookieName,
                                 String cookieDomain,
                                 PolicyType policyType, boolean isShared,
                                 RuntimeSession currentSession) {
        // Empties every cache in the group, across all domains, not just the one matching
        // domainName.
        Map<String, CookieCache> cookiesByDomain;
        // Going by how they are used, userName is the cookie name, domainName the cookie path,
        // cookieName the cookie domain and cookieDomain the policy display name, the same order
        // storeSession passes to getCookieCache.
        if (isShared) {
            cookiesByDomain = getCookieCachesFor(userName);
        } else {
            cookiesByDomain = getNamedCaches(cookieDomain, policyType);
        }

        // Held while the group is walked, the same lock getCookieCache takes to add a cache to it.
        synchronized (cookiesByDomain) {
            for (CookieCache cookieCache : cookiesByDomain.values()) {
                // Clears the caches in place, so the group keeps its keys and later stores reuse
                // the same caches.
                cookieCache.clear();
            }
        }

        // Database rows are deleted only when a persistent current session is given. Without one,
        // only memory is cleared.
        if (currentSession != null && currentSession.isPersistent()) {
            // The database policy comes from the current session, while the query fields come from
            // the arguments.
            DatabasePolicy databasePolicy = DatabaseManager.getInstance().getDatabasePolicy(
                    currentSession.getDatabaseName()
            );

            if (databasePolicy != null && databasePolicy.isEnabled()) {
                CookieQuery q = new CookieQuery().withDatabasePolicy(databasePolicy).withCookie("").
                        withShareSessions(isShared).
                        withCookieName(userName).
                        withCookiePath(domainName).
                        withCookieDomain(cookieName).
                        withPolicyName(cookieDomain).
                        withPolicyType(policyType.getSymbol());
                // Unlike deleteCookieFromDatabase, this call goes through a CookieDeleteRequest
                // and passes no process state.
                ArchiveAccess.deleteCookie(new CookieDeleteRequest(q));
            }
        }
        // Logs the key of the group that was emptied, the cookie name in shared mode or the
        // display name otherwise, with the cookie path.
        if (LOG.isFineEnabled())
            LOG.fine(
                    "COOKIE_DATA_ALL_COOKIES_DELETED",
                    new String[] {
                            isShared ? userName : cookieDomain,
                            domainName
                    }
            );
    }

    /**
     * Invalidates and removes the session identified by the specified token.
     *
     * @param session a partially filled cookie session object.
     * @param status the cookie event status.
     * @return The invalidated cookie session. May be a different one when the user
     *         adds a cookie for the same domain prior to invalidating the existing one.
     */
    public RuntimeSession removeCookie(RuntimeSession session, ProcessState status) {
        // The locals follow storeSession's order of cookie name, path, domain and display name, so
        // findCookie reaches the same cache storeSession filled.
        boolean shared = session.isShared();
        String userName = session.getCookieName();
        String domainName = session.getCookiePath();
        String cookieName = session.getCookieDomain();
        String cookieDomain = session.getDisplayName();
        PolicyType policyType = session.getPolicyType();
        String token = session.getToken();

        // findCookie removes the entry from its cache. When nothing is cached, the caller's own
        // object comes back, and its persistent flag decides whether the database is touched.
        RuntimeSession current = findCookie(
                session, shared, userName, domainName, cookieName, cookieDomain, policyType, token
        );
        // When a cached session was found, its own fields and database name, not those of the
        // partial session passed in, build the delete query.
        deleteCookieFromDatabase(current, status);
        if (LOG.isFineEnabled()) {
            String abbreviatedToken = StringUtils.abbreviateEnds(token);
            LOG.fine("SESSION_MANAGER_REMOVE_COOKIE", new Object[] {
                    abbreviatedToken, session.getClientHost(), domainName
            });
        }
        return current;
    }

    /**
     * Retrieves the current cookie if found. Otherwise, it returns the placeholder.
     *
     * @param placeholder a nonce cookie instance.
     * @return the current cookie if found, else the placeholder.
     */
    public RuntimeSession findCookie(RuntimeSession placeholder, boolean isShared,
                                     String userName, String domainName,
                                     String cookieName, String cookieDomain,
                                     PolicyType policyType, String token) {
        // May create an empty cache for a key that has never been used.
        CookieCache cookieCache = getCookieCache(
                isShared, userName, domainName, cookieName, cookieDomain, policyType
        );
        // Removal, not a lookup: a found cookie is taken out of the cache.
        RuntimeSession current = cookieCache.remove(token);
        return current == null ? placeholder : current;
    }

    /**
     * Leaves alone non-persistent sessions and those whose database policy is missing or disabled.
     * It runs from removeCookie, on every cache eviction, and for each session when the caches are
     * cleared.
     */
    private void deleteCookieFromDatabase(RuntimeSession session, ProcessState status) {
        if (session.isPersistent()) {
            DatabasePolicy databasePolicy = DatabaseManager.getInstance().getDatabasePolicy(
                    session.getDatabaseName()
            );
            if (databasePolicy != null && databasePolicy.isEnabled()) {
                // The token is the cookie key; every other field of the query comes from the
                // session.
                CookieQuery q = buildCookieQuery(
                        session, databasePolicy, session.getToken()
                );
                // The row is matched with the login name as session key.
                ArchiveAccess.deleteCookie(q.build(), status);
            }
        }
    }

    /**
     * Copies the session's sharing flag, cookie name, path, domain, display name and policy symbol
     * into the query, with sessionKey as the cookie key.
     */
    private CookieQuery buildCookieQuery(RuntimeSession session,
                                         DatabasePolicy databasePolicy, String sessionKey) {
        return new CookieQuery().withDatabasePolicy(databasePolicy).withCookie(sessionKey).
                withShareSessions(session.isShared()).
                withCookieName(session.getCookieName()).
                withCookiePath(session.getCookiePath()).
                withCookieDomain(session.getCookieDomain()).
                withPolicyName(session.getDisplayName()).
                withPolicyType(session.getPolicyType().getSymbol());
    }

    /**
     * Looks a token up in the cache of the request's project and, for nodes with persistent
     * session cookies, falls back to the database when the entry is missing or expired.
     */
    public RuntimeSession loadSession(String token, ProcessState status) {
        // The sharing mode comes from the system policy at call time, so it picks the cache group
        // whatever mode the stored session was made under.
        boolean shared = SystemManager.getInstance().getSystemPolicy().isShareSessions();

        FSProjectNode projectNode = status.getProjectNode();
        String projectName = status.getParentPath();
        // Defaults used when there is no project node or the node has no session cookies. The
        // domain falls back to the parent path.
        String cookieName = "FSSESSION";
        String domainName = projectName;
        String cookieDomain = "";
        String displayName = "N/A";
        // XML_POLICY remains the type only when there is no project node.
        PolicyType policyType = PolicyType.XML_POLICY;
        if (projectNode != null) {
            displayName = projectNode.getDisplayName();
            NodeType projectNodeType = projectNode.getType();
            // The node type picks the policy type, and with it the per-type cache map.
            policyType = AccessSessionUtil.toPolicyType(projectNodeType);
            if (projectNode.isSessionCookies()) {
                domainName = projectNode.getCookiePath();
                cookieDomain = projectNode.getCookieDomain();
                cookieName = projectNode.getSessionCookieName();
                // An empty cookie path falls back to the project name, and an empty cookie domain
                // to "".
                domainName = StringUtils.isEmpty(domainName) ? projectName : domainName;
                cookieDomain = StringUtils.isEmpty(cookieDomain) ?"": cookieDomain;
            }
        }
        // Same argument order as storeSession: cookie name, cookie path, cookie domain and display
        // name.
        CookieCache cookieCache = getCookieCache(
                shared, cookieName, domainName, cookieDomain, displayName, policyType
        );
        RuntimeSession session = cookieCache.get(token);
        // The database is consulted only for missing or expired entries, and only for nodes with
        // persistent session cookies. If nothing is loaded, the cached entry is returned as found,
        // even when expired, so callers must check expiry themselves.
        if (session == null || session.isExpired(System.currentTimeMillis())) {
            // The database lookup needs session cookies and persistent sessions both switched on
            // for the node.
            if (projectNode != null && projectNode.isSessionCookies() && projectNode.isPersistentSessions()) {
                DatabaseManager dm = DatabaseManager.getInstance();
                // Here the database comes from the project node, and toRuntimeSession records that
                // name on the loaded session.
                String dbName = projectNode.getDatabasePolicy();
                DatabasePolicy databasePolicy = dm.getDatabasePolicy(dbName);
                if (databasePolicy != null && databasePolicy.isEnabled()) {
                    CookieRecord rec = null;
                    try {
                        // The token is used as the session key for the lookup.
                        rec = ArchiveAccess.readCookie(new CookieQuery().withDatabasePolicy(databasePolicy).
                                        withCookie(token).withShareSessions(shared).
                                        withCookieName(cookieName).withCookiePath(domainName).
                                        withCookieDomain(cookieDomain).withPolicyName(displayName).
                                        withPolicyType(policyType.getSymbol()).buildLookup(), status
                        );
                    } catch (DatabaseException e) {
                        // A failed read is logged and leaves rec null, so the cached entry,
                        // possibly expired or null, is returned.
                        LOG.warning("COOKIE_DATA_DATABASE_READ_FAILED", e);
                    }
                    if (rec != null) {
                        // The loaded session is always marked persistent and carries the shared
                        // flag and policy type used for this lookup.
                        session = toRuntimeSession(
                                rec, AccessManager.getInstance(), dbName, policyType, shared
                        );
                        // Cached with its remaining lifetime. A failure to cache is swallowed, but
                        // the loaded session is still returned.
                        cacheSession(session, cookieCache);
                        // Scheduled just as after a store, so sessions loaded from a database also
                        // get expiry tasks for it.
                        scheduleExpiry(dbName);
                    }
                }
            }
        }
        // Null when neither the cache nor the database had the token.
        return session;
    }

    /**
     * For each map, the database deletion is started on the old map, and then the field is
     * replaced. The background thread keeps only the old map. This method returns before any
     * deletion has finished.
     */
    public void clearAllCaches() {
        // In-memory entries are not removed one by one: replacing the maps drops them from this
        // manager, while background threads delete the database rows of the old maps.
        clearCacheAsync(xmlPolicyCaches);
        synchronized (xmlPolicyCaches) {
            xmlPolicyCaches = new LinkedHashMap<>();
        }
        clearCacheAsync(wsdlPolicyCaches);
        synchronized (wsdlPolicyCaches) {
            wsdlPolicyCaches = new LinkedHashMap<>();
        }
        clearCacheAsync(stsPolicyCaches);
        synchronized (stsPolicyCaches) {
            stsPolicyCaches = new LinkedHashMap<>();
        }
        clearCacheAsync(htmlPolicyCaches);
        synchronized (htmlPolicyCaches) {
            htmlPolicyCaches = new LinkedHashMap<>();
        }
        clearCacheAsync(restPolicyCaches);
        synchronized (restPolicyCaches) {
            restPolicyCaches = new LinkedHashMap<>();
        }
        clearCacheAsync(jsonPolicyCaches);
        synchronized (jsonPolicyCaches) {
            jsonPolicyCaches = new LinkedHashMap<>();
        }
        // The shared-mode groups are replaced as well, so shared and per-type sessions are all
        // dropped.
        clearCacheAsync(cookieCachesByName);
        synchronized (cookieCachesByName) {
            cookieCachesByName = new LinkedHashMap<>();
        }
        clearCacheAsync(oauthPolicyCaches);
        synchronized (oauthPolicyCaches) {
            oauthPolicyCaches = new LinkedHashMap<>();
        }
        clearCacheAsync(openApiPolicyCaches);
        synchronized (openApiPolicyCaches) {
            openApiPolicyCaches = new LinkedHashMap<>();
        }
    }

    /**
     * Starts one daemon thread per map, so clearAllCaches starts nine. The thread only deletes
     * rows; it never empties or removes the caches it walks.
     */
    @SuppressWarnings("Duplicates")
    private void clearCacheAsync(final Map<String, Map<String, CookieCache>> policyCache) {
        // Deletes the cached cookies from the database in the background.
        Thread clearThread = new Thread(() -> {
            for (final Map<String, CookieCache> cookiesByName : policyCache.values()) {
                for (final CookieCache cookieCache : cookiesByName.values()) {
                    for (final RuntimeSession session : cookieCache.values()) {
                        // Non-persistent sessions pass through without a database call.
                        deleteCookieFromDatabase(session, ProcessState.DEFAULT);
                    }
                }
            }
        });
        // Daemon, so a pending deletion does not keep the JVM alive.
        clearThread.setName("Clear Runtime Sessions");
        clearThread.setDaemon(true);
        clearThread.start();
    }

    //------------------------------------ Helper Methods ------------------------------------//

    public static String generateToken() {
        byte[] tokenBytes = new byte[TOKEN_LENGTH];
        RANDOM.nextBytes(tokenBytes);
        // 40 random bytes give 80 lowercase hex characters.
        return HexCodec.encode(tokenBytes).toLowerCase();
    }

    /**
     * The stored value is removed once read, so it is returned only once. The result is -1 when
     * nothing is stored.
     */
    public int getStoredTimeout() throws BackingStoreException {
        PreferencesWrapper w = new PreferencesWrapper(this);
        int idle = -1;
        if (w.nodeExists(SESSION_KEY)) {
            PreferencesWrapper child = w.childNode(SESSION_KEY);
            // -1 also comes back when the child node exists but holds no int under the key.
            idle = child.getInt(SESSION_KEY, -1);
            child.removeNode();
        }
        return idle;
    }

    /**
     * Builds the payload that storeSession writes and toRuntimeSession reads back: an unsigned
     * SAML 1.1 attribute assertion about the session's user, with its timing and every user and
     * status attribute.
     */
    static byte[] buildSamlBytes(RuntimeSession cookie, ProcessState status) throws ProcessException {
        Saml saml = new Saml();
        long endTime = cookie.getExpiryTime();
        long issueTime = cookie.getStartTime();
        // A duration, not a time. A start of 1,000,000 and an expiry of 4,600,000 give 3,600,000
        // ms. The same value is stored as the "timeout" attribute, which toRuntimeSession reads
        // back.
        long ttl = endTime - issueTime;
        saml.setEnabled(true);
        saml.setTtl(ttl);
        saml.setSamlVersion("1.1");
        saml.setFormat("unspecified");
        saml.setAuthentication(false);
        saml.setAttribute(true);
        saml.setAttributeValueType(5);
        saml.setSign(false);

        AccessUser user = cookie.getUser();
        // cookie must carry a user; a null one throws NullPointerException here.
        ExternalUser authUser = new ExternalUser(user.getUsername());
        String email = user.getEmail();
        String dn = user.getDnAlias();
        // Values that fail validation are ignored, and the field is left unset.
        try {
            authUser.setEmail(email);
        } catch (ValidationException e) {
        }
        try {
            authUser.setDnAlias(dn);
        } catch (ValidationException e) {
        }
        // Keeps first-insertion order and drops duplicates. Attributes set later with the same
        // name overwrite earlier values, so status attributes win over user attributes and over
        // the built-in ones.
        Set<String> names = new LinkedHashSet<>();

        addSamlAttribute(authUser, names, "username", user.getUsername());
        addSamlAttribute(authUser, names, "email", user.getEmail());
        // Set directly instead of through addSamlAttribute, so "dn" is on the user but not in the
        // list of attribute names.
        authUser.setAttribute("dn", user.getDnAlias());
        addSamlAttribute(authUser, names, "timeout", Long.toString(endTime - issueTime));
        // toRuntimeSession requires "timeout" and "idle-timeout" to be present and numeric.
        addSamlAttribute(authUser, names, "idle-timeout", Long.toString(cookie.getIdleSeconds()));

        GroupPolicy groupPolicy = user.getGroupPolicy();
        if (groupPolicy != null)
            addSamlAttribute(authUser, names, "groupPolicy", groupPolicy.getReferenceName());
        for (String name : user.getAttributeNames()) {
            addSamlAttribute(authUser, names, name, user.getAttribute(name));
        }
        for (String name : status.getAttributeNames()) {
            addSamlAttribute(authUser, names, name, status.getAttributeValue(name));
        }
        // Joined after every addition, so the list also covers the status attributes.
        String attributeNames = joinNames(names);
        saml.setAttributeNames(attributeNames);

        authUser.bindSession(cookie);

        // The assertion is produced by running the Saml task over the default document, with a
        // fresh process state whose user is authUser.
        byte[] stylesheet = Document.getDefaultDocument().getDocument();
        DataFunnel funnel = new DataFunnel(stylesheet, null);
        ProcessState samlProcessState = new ProcessState();

        samlProcessState.setAccessUser(authUser);
        saml.execute(funnel, samlProcessState);
        // If export fails, the unprocessed default document bytes are returned and stored as the
        // payload.
        try {
            stylesheet = funnel.getBytes();
        } catch (DataFunnelExportException e) {
        }

        return stylesheet;
    }

    /**
     * For example, {"username","email"} gives "username,email". An empty set gives "".
     */
    private static String joinNames(Set<String> names) {
        StringBuilder sb = new StringBuilder();
        for (String name : names) {
            if (sb.length() > 0)
                sb.append(",");
            sb.append(name);
        }
        return sb.toString();
    }

    /**
     * Both steps always happen together, so every name in the set is also set on authUser, and a
     * repeated name is listed once.
     */
    public static void addSamlAttribute(ExternalUser authUser, Set<String> names,
                                        String name, Object value) {
        authUser.setAttribute(name, value);
        names.add(name);
    }

    /**
     * Returns null when the input cannot be read. A failure to switch off an entity feature is
     * ignored, and parsing goes ahead.
     */
    private static ExternalUser parseSamlDocument(byte[] document) {
        ExternalUser user = null;
        // The handler also serves as the parser's error handler.
        SamlXmlHandler handler = new SamlXmlHandler();
        SAXParser parser = new SAXParser();
        XMLInputSource source = new XMLInputSource(
                null, null, null, new ByteArrayInputStream(document), null
        );
        parser.setContentHandler(handler);
        parser.setErrorHandler(handler);
        try {
            // Do not resolve external entities or external DTDs
            parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
            parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (SAXException e) {
        }
        try {
            parser.parse(source);
            // The user is built only after the whole document is read, so it carries every
            // attribute the handler collected.
            user = handler.getAuthUser();
        } catch (IOException ioe) {
        }
        return user;
    }

    //--------------------- CookieStore Class & Utils ---------------------//

    public final class CookieCache extends ExpiringCache<String, RuntimeSession> {

        /**
         * Private, so only SessionManager creates caches; an inner class rather than a static one,
         * so evictEntry can reach this manager's deleteCookieFromDatabase.
         */
        private CookieCache(int maxSize) {
            super("cookie", maxSize, 1);
        }

        @Override
        protected void evictEntry(ExpiringCache.CacheEntry<String,RuntimeSession> entry) {
            RuntimeSession cookie = entry.getValue();
            // The stored row is deleted before the entry leaves memory; a non-persistent session
            // is only dropped from the cache.
            deleteCookieFromDatabase(cookie, ProcessState.DEFAULT);
            super.evictEntry(entry);
        }
    }

    /**
     * Returns the live map. Callers lock on it while changing it. A reference held across
     * clearAllCaches points to the old, replaced map.
     */
    public Map<String, Map<String, CookieCache>> getPolicyCaches(PolicyType policyType) {
        // Every constant has a case, so the default is not reached for any PolicyType value; a
        // null type throws NullPointerException at the switch.
        switch (policyType) {
            case XML_POLICY:
                return xmlPolicyCaches;
            case WSDL_POLICY:
                return wsdlPolicyCaches;
            case STS_POLICY:
                return stsPolicyCaches;
            case HTML_POLICY:
                return htmlPolicyCaches;
            case REST_POLICY:
                return restPolicyCaches;
            case JSON_POLICY:
                return jsonPolicyCaches;
            case OAUTH_POLICY:
                return oauthPolicyCaches;
            case OPENAPI_POLICY:
                return openApiPolicyCaches;
            default:
                throw new IllegalArgumentException("Invalid policyType: " + policyType);
        }
    }

    /**
     * The live shared map keyed by cookie name; clearAllCaches replaces this one too.
     */
    public Map<String, Map<String, CookieCache>> getCookieCaches() {
        return cookieCachesByName;
    }

    private Map<String, CookieCache> getNamedCaches(String name, PolicyType policyType) {
        Map<String, Map<String, CookieCache>> policyCaches = getPolicyCaches(policyType);
        // Locks the type's map only while finding or creating the group; callers lock the returned
        // group themselves.
        synchronized (policyCaches) {
            // The first use of a name creates its empty group.
            return policyCaches.computeIfAbsent(name, k -> new LinkedHashMap<>());
        }
    }

    private Map<String, CookieCache> getCookieCachesFor(String cookieName) {
        Map<String, Map<String, CookieCache>> cookieCaches = getCookieCaches();
        synchronized (cookieCaches) {
            // Shared counterpart of getNamedCaches: one group per cookie name, across all policy
            // types.
            return cookieCaches.computeIfAbsent(cookieName, k -> new LinkedHashMap<>());
        }
    }

    //------------------------------ Timeout Management ------------------------------//

    // Schedules the expiry of the cookies persisted in the given database.
    private static void scheduleExpiry(String dbName) {
        if (ENABLED) {
            synchronized (SessionManager.timerLock) {
                if (!StringUtils.isEmpty(dbName)) {
                    if (timer == null)
                        timer = new Timer("Session Manager", true);
                    // Scheduled once per database name until cancelExpiry removes it. One task
                    // runs daily from tomorrow and another runs once after 5 minutes. Only the
                    // five-minute task is recorded, so that is the one cancelExpiry reaches.
                    if (!timerTasks.containsKey(dbName)) {
                        SessionTimeoutTask timeoutTask = new SessionTimeoutTask(dbName);
                        timer.schedule(
                                timeoutTask, DateHelper.tomorrow(), TimeUnit.DAYS.toMillis(1)
                        );

                        timeoutTask = new SessionTimeoutTask(dbName);
                        timer.schedule(timeoutTask, TimeUnit.MINUTES.toMillis(5));
                        timerTasks.put(dbName, timeoutTask);
                    }
                }
            }
        }
    }

    public void stopTimer() {
        if (ENABLED) {
            synchronized (SessionManager.timerLock) {
                // cleanupTask is left as it is, so the next scheduleCleanup still reads its
                // remaining time when it makes a new timer.
                if (timer != null) {
                    // A cancelled Timer cannot take new tasks, so the field is cleared and the
                    // next scheduling call creates a new one. Entries in timerTasks survive, so
                    // scheduleExpiry does not schedule those database names again.
                    timer.cancel();
                    timer = null;
                }
            }
        }
    }

    public static void cancelExpiry(String dbName) {
        if (ENABLED) {
            synchronized (SessionManager.timerLock) {
                if (!StringUtils.isEmpty(dbName)) {
                    // Does nothing while no timer exists.
                    if (timer != null && timerTasks.containsKey(dbName)) {
                        // Removing the entry lets a later scheduleExpiry for this name schedule
                        // its tasks again; the daily task is not cancelled here.
                        timerTasks.remove(dbName).cancel();
                    }
                }
            }
        }
    }

    //----------------------------- Database Access Methods -----------------------------//

    /**
     * Counts the cookies of the given project node, from the database for persistent
     * sessions, otherwise from the cookie caches.
     *
     * @param policyType the project node's policy type.
     * @param node the project node instance.
     * @return the total number of cookies.
     */
    public int countCookies(PolicyType policyType, FSProjectNode node) {
        int total = 0;
        // Nodes without session cookies always count 0. A database read failure is logged and also
        // leaves 0.
        if (node.isSessionCookies()) {
            boolean shared = SystemManager.getInstance().getSystemPolicy().isShareSessions();
            if (node.isPersistentSessions()) {
                // The persistent count filters on the node's cookie domain but not on its cookie
                // path.
                String domainName = node.getCookieDomain();
                DatabaseManager dm = DatabaseManager.getInstance();
                String dbName = node.getDatabasePolicy();
                DatabasePolicy databasePolicy = dm.getDatabasePolicy(dbName);
                if (databasePolicy != null && databasePolicy.isEnabled()) {
                    try {
                        total = ArchiveAccess.countCookies(new CookieQuery().
                                withDatabasePolicy(databasePolicy).
                                withShareSessions(shared).
                                withCookie("").
                                withCookieName(node.getSessionCookieName()).
                                withCookieDomain(
                                        StringUtils.isEmpty(domainName) ? "" : domainName
                                ).
                                withPolicyName(node.getDisplayName()).
                                withPolicyType(policyType.getSymbol()).
                                count()
                        );
                    } catch (DatabaseException e) {
                        LOG.warning("COOKIE_DATA_DATABASE_READ_FAILED", e);
                    }
                }
            } else {
                String displayName = node.getDisplayName();
                String cookieName = node.getSessionCookieName();
                Map<String, CookieCache> storeMap;
                if (shared) {
                    // Uses get rather than getCookieCachesFor, so counting never creates an empty
                    // group; shared groups are keyed by cookie name.
                    storeMap = getCookieCaches().get(cookieName);
                } else {
                    Map<String, Map<String, CookieCache>> policyCaches;
                    policyCaches = getPolicyCaches(policyType);
                    // Non-shared groups are keyed by the node's display name.
                    storeMap = policyCaches.get(displayName);
                }
                if (storeMap != null) {
                    for (CookieCache store : storeMap.values()) {
                        // Sums the entries over every path or domain key in the group.
                        total += store.size();
                    }
                }
            }
        }
        return total;
    }

    /**
     * Obtains the cookie sessions of the given project, indexed by domain name, either
     * from the cookie caches or, for persistent sessions, from the database.
     *
     * @param policyType the policy type enumeration.
     * @param projectName the project name.
     * @param isShared true for shared policies.
     * @param cookieName the cookie name filter.
     * @param maxCount the maximum number of cookies.
     * @return a cookie cache map.
     */
    public Map<String, CookieCache> listCookieSessions(final PolicyType policyType,
                                                       final String projectName, final boolean isShared,
                                                       final String cookieName, final int maxCount) {

        // Returns a new map on each call, keyed like the groups: by cookie path, or by cookie
        // domain, a space and cookie path in shared mode.
        Map<String, CookieCache> clonedTimerCaches = null;
        // projectName is matched against session cookie names in shared mode and used as the node
        // name otherwise, since findProjectNode receives it as both arguments.
        FSProjectNode node = findProjectNode(isShared, policyType.getNodeType(), projectName, projectName);
        // Nodes that are missing or non-persistent are read from memory. The copies share the same
        // RuntimeSession objects as the live caches.
        if (node == null || !node.isPersistentSessions()) {
            // Not saved to database
            Map<String, Map<String, CookieCache>> cache =
                    isShared ? getCookieCaches() : getPolicyCaches(policyType);
            clonedTimerCaches = new HashMap<String, CookieCache>();
            // The group is looked up without being created, by cookie name in shared mode or by
            // display name otherwise; a missing group gives an empty map.
            Map<String, CookieCache> domainCaches = cache.get(projectName);
            Set<String> domains = domainCaches == null ? new LinkedHashSet<String>() : domainCaches.keySet();
            int row = 0;
            for (String domain : domains) {
                CookieCache timerCache = domainCaches.get(domain);
                // Each domain gets a new cache of its own, so the returned map can be changed
                // without touching the live caches.
                CookieCache clonedCache = new CookieCache(getMaxAge());
                clonedTimerCaches.put(domain, clonedCache);
                for (String key : timerCache.keys()) {
                    RuntimeSession cookie = timerCache.get(key);
                    String target = cookie.getLoginName();
                    // An empty filter matches every cookie. Otherwise the login name must contain
                    // the filter text.
                    if (!StringUtils.isEmpty(cookieName) && !target.contains(cookieName))
                        continue;
                    try {
                        clonedCache.put(key, cookie);
                        // Post-increment: with maxCount 2, up to four entries are copied before
                        // both loops stop. An entry that fails with LowMemoryException is skipped
                        // and does not count.
                        if (row++ > maxCount)
                            break;
                    } catch (LowMemoryException e) {
                        LOG.info("Running low in memory", e);
                    }
                }
                if (row > maxCount)
                    break;
            }
        } else {
            // Saved to database
            DatabaseManager dm = DatabaseManager.getInstance();
            String dbName = node.getDatabasePolicy();
            DatabasePolicy databasePolicy = dm.getDatabasePolicy(dbName);
            // Returns null when the policy is missing or disabled, or when the read fails, so
            // callers must handle null.
            if (databasePolicy != null && databasePolicy.isEnabled()) {
                try {
                    // The filter goes into the query's cookie field, and projectName into both the
                    // cookie name and the policy name; withRange(0, maxCount) bounds the rows
                    // read.
                    List<CookieRecord> timerRecords = ArchiveAccess.readCookies(new CookieQuery().
                            withDatabasePolicy(databasePolicy).withCookie(cookieName).
                            withCookieName(projectName).withPolicyName(projectName).
                            withPolicyType(policyType.getSymbol()).withShareSessions(isShared).
                            withRange(0, maxCount)
                    );
                    // Records are turned back into sessions and cached with their remaining
                    // lifetime.
                    clonedTimerCaches = buildCookieCaches(
                            timerRecords, isShared, dbName, policyType
                    );
                } catch (DatabaseException e) {
                    LOG.warning("COOKIE_DATA_DATABASE_READ_FAILED", e);
                }
            }
        }
        return clonedTimerCaches;
    }

    /**
     * Rebuilds in-memory caches from database records, one cache per key, without adding them to
     * this manager's groups.
     */
    private Map<String, CookieCache> buildCookieCaches(List<CookieRecord> timerRecords,
                                                       boolean isShared, String dbName, PolicyType policyType) {
        Map<String, CookieCache> cookieCaches = new HashMap<String, CookieCache>();
        AccessManager mgr = AccessManager.getInstance();
        // A record whose payload lacks numeric timeout attributes makes toRuntimeSession throw
        // NumberFormatException, which neither this method nor listCookieSessions catches.
        for (CookieRecord rec : timerRecords) {
            RuntimeSession cookie = toRuntimeSession(
                    rec, mgr, dbName, policyType, isShared
            );
            String key;
            // The same "name domain" key format that getCookieCache uses for shared caches.
            if (isShared)
                key = rec.getCookieDomain() + SEPARATOR + rec.getCookiePath();
            else
                key = rec.getCookiePath();
            // Records with the same key share one cache, created on first use.
            CookieCache cache = cookieCaches.get(key);
            if (cache == null) {
                cache = new CookieCache(getMaxAge());
                cookieCaches.put(key, cache);
            }
            cacheSession(cookie, cache);
        }
        return cookieCaches;
    }

    private FSProjectNode findProjectNode(boolean nodeShared, NodeType type,
                                          String domainName, String pathName) {
        NamespaceManager nm = NamespaceManager.getInstance();
        FSProjectNode projectNode = null;
        // In shared mode the first node whose session cookie name equals pathName wins, and
        // domainName is not used.
        if (nodeShared) {
            // Scan for the project node with a matching session cookie name
            for (Object candidate : nm.getAllProjectNodes()) {
                FSProjectNode node = (FSProjectNode) candidate;
                // Nodes without session cookies are skipped even when their cookie name matches.
                if (node.isSessionCookies() && pathName.equals(node.getSessionCookieName())) {
                    projectNode = node;
                    break;
                }
            }
        } else {
            // The non-shared lookup goes by domainName and node type; pathName is not used.
            projectNode = nm.findProjectNode(domainName, type);
        }
        return projectNode;
    }

    /**
     * Turns a stored record back into a session: user and timings from the SAML payload, cookie
     * fields and times from the record's columns.
     */
    private RuntimeSession toRuntimeSession(CookieRecord rec, AccessManager mgr,
                                            String dbName, PolicyType policyType, boolean isShared) {
        // If parseSamlDocument returns null, the attribute reads below throw NullPointerException.
        ExternalUser authUser = parseSamlDocument(rec.getSaml());
        // If the payload lacks these attributes, Long.parseLong throws NumberFormatException.
        long endTime = Long.parseLong((String) authUser.getAttribute("timeout"));
        long idleTime = Long.parseLong((String) authUser.getAttribute("idle-timeout"));
        String groupName = (String) authUser.getAttribute("groupPolicy");
        authUser.setModified(false);
        if (groupName != null) {
            GroupPolicy grp = mgr.getGroupPolicy(groupName);
            authUser.setGroupPolicy(grp);
        }
        // Created with an expiry of 0 and instance number 0; the expiry is set below once the
        // start time is known.
        RuntimeSession cookie = new RuntimeSession(
                authUser, rec.getCookie(), rec.getClientIp(), 0, 0, idleTime
        );
        long startTime = rec.getCreationTime();
        cookie.setStartTime(startTime);
        // Mirrors the field mapping in storeSession; keep the two in step.
        cookie.setLastAccessTime(rec.getLastSeen());
        // "timeout" may be an absolute time or a duration. A value no greater than the start is
        // added to it: a start of 1,700,000,000,000 and a timeout of 3,600,000 give an expiry of
        // 1,700,003,600,000.
        if (endTime > startTime)
            cookie.setExpiryTime(endTime);
        else
            cookie.setExpiryTime(startTime + endTime);
        cookie.setDatabaseName(dbName);
        cookie.setPolicyType(policyType);
        // Loaded sessions are always marked persistent, so removing or evicting them deletes their
        // rows.
        cookie.setPersistent(true);
        cookie.setShared(isShared);
        cookie.setCookieName(rec.getCookieName());
        cookie.setCookieDomain(rec.getCookieDomain());
        cookie.setCookiePath(rec.getCookiePath());
        // The record's policy name becomes the display name that groups non-shared caches.
        cookie.setDisplayName(rec.getPolicyName());
        authUser.bindSession(cookie);
        return cookie;
    }

    private void cacheSession(RuntimeSession cookie, CookieCache cookieCache) {
        try {
            // Already expired sessions are stored with a lifetime of 0 seconds rather than a
            // negative one.
            long expiryMillis = cookie.getExpiryTime() - System.currentTimeMillis();
            if (expiryMillis < 0)
                expiryMillis = 0L;
            // Converted to whole seconds, truncating: 90,500 ms left gives a lifetime of 90
            // seconds.
            cookieCache.putWithExpiry(
                    cookie.getToken(), cookie, (int) TimeUnit.MILLISECONDS.toSeconds(expiryMillis)
            );
        } catch (LowMemoryException e) {
        }
    }

    /**
     * Logout all active sessions using the Web Admin Server.
     */
    public void invalidateWebAdminSessions() {
        // Iterates a snapshot, so logging a session out while looping does not disturb the
        // iteration.
        Collection<SessionContext> sessions = getSessions();
        AccessManager mgr = AccessManager.getInstance();
        for (SessionContext session : sessions) {
            // Only web administration sessions are logged out; sessions of other interfaces stay.
            if (session.getConnectionInterface() == ConnectionInterface.WEB_ADMIN) {
                mgr.logoutSession(session.getSessionSequence(), true);
            }
        }
    }
}
