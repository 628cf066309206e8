package com.ralreza.server.security.oauth;

import com.ralreza.server.database.DatabaseException;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.DatabasePolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.security.access.AccessUser;
import com.ralreza.util.TimedCache;
import com.ralreza.util.DateHelper;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * Static, per-policy store of authorization codes, access tokens and refresh tokens, keyed by the
 * policy reference name. When a policy's token database is enabled, tokens are also written to the
 * database, and lookups read only from the database.
 */
public final class OAuthTokenCache {

    /**
     * Shared by this class and open to other classes in the package.
     */
    public static final TypedLogger LOGGER = LoggingManager.getInstance().getSystemLogger();

    /**
     * Default code expiration time in seconds.
     */
    private static final int CODE_EXPIRY_SECONDS = (int) TimeUnit.MINUTES.toSeconds(5);
    /**
     * Default access expiration time in seconds.
     */
    private static final int ACCESS_EXPIRY_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);
    /**
     * The period between runs of the repeating expiry task.
     */
    private static final long SESSION_PERIOD_MILLIS = TimeUnit.DAYS.toMillis(1);
    /**
     * The delay before the one-time expiry task runs.
     */
    private static final long SESSION_TIMEOUT_MILLIS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Each limit applies to a single policy's cache, not to all policies together.
     */
    private static final int MAX_CODES = 100000;
    private static final int MAX_ACCESS_TOKENS = 100000;
    private static final int MAX_REFRESH_TOKENS = 100000;

    /**
     * Each of these three maps holds at most one cache per policy reference name, and the cache is
     * created on first use.
     */
    private static final Map<String, TimedCache<String, CodeInfo>> codeCaches = new HashMap<>();
    private static final Map<String, TimedCache<String, AccessTokenInfo>> accessCaches = new HashMap<>();
    private static final Map<String, TimedCache<String, RefreshTokenInfo>> refreshCaches = new HashMap<>();
    /**
     * Keyed by refresh token; the value lists the access tokens issued under it. This index is
     * held in memory only.
     */
    private static final Map<String, List<String>> tokenIndex = new HashMap<>();
    /**
     * Keyed by database policy name. It holds only the one-time expiry task, because the daily
     * task is never recorded.
     */
    private static final Map<String, TimerTask> sessionTasks = new HashMap<>();


    /**
     * Created lazily under LOCK. shutdownTimer sets it back to null, and the next scheduleExpiry
     * creates a new one.
     */
    private static Timer timer;

    /**
     * Guards timer and sessionTasks; the cache maps and tokenIndex are not accessed under it.
     */
    private static final Object LOCK = new Object();

    private OAuthTokenCache() {}

    /**
     * Returns the code cache for the policy, creating it on first use with a time to live of 300
     * seconds.
     */
    private static synchronized TimedCache<String, CodeInfo> codeCache(String referenceName) {
        TimedCache<String, CodeInfo> cache = codeCaches.get(referenceName);
        if (cache == null) {
            cache = new ExpiringCache<>("codes", MAX_CODES, 1L);
            cache.setExpirationSeconds(CODE_EXPIRY_SECONDS);
            codeCaches.put(referenceName, cache);
        }
        return cache;
    }

    /**
     * The default time to live of 3600 seconds applies only to puts without an explicit expiry;
     * storeAccessToken always passes one.
     */
    private static synchronized TimedCache<String, AccessTokenInfo> accessCache(String referenceName) {
        TimedCache<String, AccessTokenInfo> cache = accessCaches.get(referenceName);
        if (cache == null) {
            cache = new ExpiringCache<>("access", MAX_ACCESS_TOKENS, 1L);
            cache.setExpirationSeconds(ACCESS_EXPIRY_SECONDS);
            accessCaches.put(referenceName, cache);
        }
        return cache;
    }

    /**
     * The refresh cache defaults to the same 3600 seconds as access tokens; storeRefreshToken
     * overrides this on each put.
     */
    private static synchronized TimedCache<String, RefreshTokenInfo> refreshCache(String referenceName) {
        TimedCache<String, RefreshTokenInfo> cache = refreshCaches.get(referenceName);
        if (cache == null) {
            cache = new ExpiringCache<String, RefreshTokenInfo>("refresh", MAX_REFRESH_TOKENS, 1L) {
                @Override
                protected void evictEntry(ExpiringCache.CacheEntry<String, RefreshTokenInfo> entry) {
                    // When a refresh token expires or is evicted, its index entry is dropped too,
                    // so access token lists don't outlive the refresh token.
                    super.evictEntry(entry);
                    removeFromIndex(entry.getKey());
                }
            };
            cache.setExpirationSeconds(ACCESS_EXPIRY_SECONDS);
            refreshCaches.put(referenceName, cache);
        }
        return cache;
    }

    /**
     * A miss inserts an empty list, so a plain lookup leaves an entry behind until removeFromIndex
     * runs.
     */
    private static synchronized List<String> getIndexedTokens(String refreshToken) {
        return tokenIndex.computeIfAbsent(refreshToken, k -> new ArrayList<>());
    }

    /**
     * The list may hold duplicates; adding the same pair twice makes revocation revoke that access
     * token twice.
     */
    public static synchronized void addToIndex(String refreshToken, String accessToken) {
        getIndexedTokens(refreshToken).add(accessToken);
    }

    private static synchronized void removeFromIndex(String refreshToken) {
        tokenIndex.remove(refreshToken);
    }
    
    /**
     * Stores an authorization code in the code cache of the policy.
     * 
     * @param policy {@link OAuthPolicy} The policy being used for the current invocation
     * @param subject {@link AccessUser} The identity of the user authenticated
     * @param code {@link String} The code being created
     * @param clientId {@link String} The client identifier
     * @param scope {@link String} The scope associated with the authorization code
     * @param redirectUri {@link String} A redirect URI specified in the OAuth authorize request
     * @throws LowMemoryException If server has run out of memory
     */
    public static void storeCode(OAuthPolicy policy, AccessUser subject, String code, String clientId, String scope, String redirectUri) throws LowMemoryException {
        // Storing an existing code replaces its earlier info.
        codeCache(policy.getReferenceName()).put(code, new CodeInfo(subject, clientId, scope, redirectUri));
    }

    /**
     * Removes then returns the specified authorization code, allowing it to be used one time only.
     * 
     * @param policy {@link OAuthPolicy}The policy being used for the current invocation
     * @param code {@link String} The code to be retrieved
     * @return {@link CodeInfo} If found or <code>null</code> if the code is not found in the cache.
     */
    public static CodeInfo consumeCode(OAuthPolicy policy, String code) {
        // Because the entry is removed on return, a second call with the same code gets null.
        TimedCache<String, CodeInfo> cache = codeCache(policy.getReferenceName());
        cache.get(code);
        return cache.remove(code);
    }

    
    /**
     * Stores an access token in memory and, if the policy's token database is enabled, in the database.
     * 
     * @param policy {@link OAuthPolicy} The policy being used for the current invocation
     * @param attributes {@link Map} The attributes associated with the user authenticated
     * @param accessToken {@link String} The issued access token
     * @param clientId {@link String} The client identifier
     * @param scope {@link String} The scope granted with the token
     * @param expiry int The number of seconds before the token expires
     * @param state {@link ProcessState} The state of the process
     * @throws LowMemoryException If the server has run out of memory
     */
    public static void storeAccessToken(OAuthPolicy policy, Map<String, Object> attributes, String accessToken,
        String clientId, String scope, int expiry, ProcessState state) throws LowMemoryException {
        AccessTokenInfo tokenInfo = new AccessTokenInfo(attributes, clientId, scope);
        
        // The token is always cached in memory; it is also persisted when the
        // policy's token database is enabled.
        String policyName = policy.getReferenceName();
        // The cache entry is written before the database row. If persisting throws, the token
        // stays usable from memory while the database is disabled.
        TimedCache<String, AccessTokenInfo> cache = accessCache(policyName);
        String databasePolicy = policy.getTokenDatabasePolicy();
        // The expiry in seconds overrides the cache's default time to live for this entry.
        cache.putWithExpiry(accessToken, tokenInfo, expiry);
        if (isDatabasePolicyEnabled(databasePolicy)) {
            persistToken(databasePolicy, policyName, accessToken, tokenInfo, expiry, state);
        }
    }

    /**
     * Retrieves an {@link AccessTokenInfo} associated with the specified access token.
     * 
     * @param policy {@link OAuthPolicy} The policy being used for the current invocation
     * @param accessToken {@link String} The access token to look up
     * @return {@link AccessTokenInfo} If found or <code>null</code> if the token is not found.
     */
    public static AccessTokenInfo findAccessToken(OAuthPolicy policy, String accessToken) {
        String policyName = policy.getReferenceName();
        String databasePolicy = policy.getTokenDatabasePolicy();
        // An empty or absent token returns null without touching the cache or the database.
        if (StringUtils.isEmpty(accessToken)) {
            return null;
        }
        AccessTokenInfo tokenInfo = null;
        // With the database enabled, the memory cache is not consulted at all, and an expired row
        // yields null.
        if (isDatabasePolicyEnabled(databasePolicy)) {
            TokenInfo ti = loadToken(databasePolicy, policyName, OAuthTokenType.ACCESS, accessToken, ProcessState.DEFAULT);
            if (ti instanceof AccessTokenInfo) {
                tokenInfo = (AccessTokenInfo) ti;
            }
        } else {
            tokenInfo = accessCache(policyName).get(accessToken);
        }
        return tokenInfo;
    }

    /**
     * Removes the access token from the cache and the database, as it has been revoked.
     * @param policy {@link OAuthPolicy} The policy handling the current invocation
     * @param accessToken {@link String} the access token to revoke
     * @param state {@link ProcessState}
     */
    public static void revokeAccessToken(OAuthPolicy policy, String accessToken, ProcessState state) {
        if (StringUtils.isEmpty(accessToken)) {
            return;
        }
        String policyName = policy.getReferenceName();
        TimedCache<String, AccessTokenInfo> cache = accessCache(policyName);
        String databasePolicy = policy.getTokenDatabasePolicy();
        // The memory entry is removed whether or not the database is enabled.
        cache.get(accessToken);
        cache.remove(accessToken);
        if (isDatabasePolicyEnabled(databasePolicy)) {
            deleteToken(accessToken, policyName, OAuthTokenType.ACCESS, databasePolicy, state);
        }
        if (LOGGER.isFineEnabled()) {
            // Only the ends of the token are logged, not its full value.
            LOGGER.fine("OAUTH_REVOKED_ACCESS_TOKEN", StringUtils.abbreviateEnds(accessToken));
        }
    }

    
    
    /**
     * Stores a refresh token in memory and, if the policy's token database is enabled, in the database.
     * 
     * @param policy {@link OAuthPolicy} The policy being used for the current invocation
     * @param attributes {@link Map} The attributes associated with the user authenticated
     * @param refreshToken {@link String} The created refresh token.
     * @param clientId {@link String} The client identifier
     * @param scope {@link String} The scope granted with the token
     * @param refreshExpirySeconds int The number of seconds before the token expires.
     * @param state {@link ProcessState} The state of the process
     * @throws LowMemoryException If the server has run out of memory
     */
    public static void storeRefreshToken(OAuthPolicy policy, Map<String, Object> attributes, String refreshToken,
            String clientId, String scope, int refreshExpirySeconds, ProcessState state) throws LowMemoryException {
        RefreshTokenInfo tokenInfo = new RefreshTokenInfo(attributes, clientId, scope);
        String policyName = policy.getReferenceName();
        TimedCache<String, RefreshTokenInfo> cache = refreshCache(policyName);
        String databasePolicy = policy.getTokenDatabasePolicy();
        // Written to memory first, then persisted, in the same order as for access tokens.
        cache.putWithExpiry(refreshToken, tokenInfo, refreshExpirySeconds);
        if (isDatabasePolicyEnabled(databasePolicy)) {
            persistToken(databasePolicy, policyName, refreshToken, tokenInfo, refreshExpirySeconds, state);
        }
    }

    /**
     * Retrieves a {@link RefreshTokenInfo} associated with the specified refresh token.
     * 
     * @param policy {@link OAuthPolicy} The policy used to handle the current invocation
     * @param refreshToken {@link String} The refresh token to look up
     * @param state {@link ProcessState} The state of the process
     * @return {@link RefreshTokenInfo} If found or <code>null</code> if the token is not found.
     */
    public static RefreshTokenInfo findRefreshToken(OAuthPolicy policy, String refreshToken, ProcessState state) {
        String policyName = policy.getReferenceName();
        String databasePolicy = policy.getTokenDatabasePolicy();
        if (StringUtils.isEmpty(refreshToken)) {
            return null;
        }
        RefreshTokenInfo tokenInfo = null;
        if (isDatabasePolicyEnabled(databasePolicy)) {
            TokenInfo ti = loadToken(databasePolicy, policyName, OAuthTokenType.REFRESH, refreshToken, state);
            if (ti instanceof RefreshTokenInfo) {
                tokenInfo = (RefreshTokenInfo) ti;
            }
        } else {
            tokenInfo = refreshCache(policyName).get(refreshToken);
        }
        return tokenInfo;
    }

    /**
     * Revokes a refresh token together with the access tokens indexed under it.
     *
     * @param policy {@link OAuthPolicy} The policy being used for the current invocation
     * @param refreshToken {@link String} the refresh token to revoke
     * @param state {@link ProcessState}
     * @return {@link RefreshTokenInfo} The revoked token, or <code>null</code> if it was not found
     */
    public static RefreshTokenInfo revokeRefreshToken(OAuthPolicy policy, String refreshToken, ProcessState state) {
        String policyName = policy.getReferenceName();
        TimedCache<String, RefreshTokenInfo> cache = refreshCache(policyName);
        cache.get(refreshToken);
        // This memory result is replaced by the database result when the database is enabled. In
        // that case null is returned if the row is missing or expired, even if memory held the
        // token.
        RefreshTokenInfo tokenInfo = cache.remove(refreshToken);
        String databasePolicy = policy.getTokenDatabasePolicy();
        if (isDatabasePolicyEnabled(databasePolicy)) {
            TokenInfo ti = loadToken(databasePolicy, policyName, OAuthTokenType.REFRESH, refreshToken, ProcessState.DEFAULT);
            if (ti instanceof RefreshTokenInfo) {
                tokenInfo = (RefreshTokenInfo) ti;
            } else {
                tokenInfo = null;
            }
            // The refresh token row is deleted before the access tokens and index rows that
            // reference it.
            deleteToken(refreshToken, policy.getReferenceName(), OAuthTokenType.REFRESH, databasePolicy, state);
        }
        if (LOGGER.isFineEnabled()) {
            LOGGER.fine("OAUTH_REVOKED_REFRESH_TOKEN", StringUtils.abbreviateEnds(refreshToken));
        }
        // Revoke the access tokens indexed in memory under this refresh token.
        for (String accessToken : getIndexedTokens(refreshToken)) {
            revokeAccessToken(policy, accessToken, state);
        }
        // Drops the entry, including the empty list that getIndexedTokens inserts when none
        // existed.
        removeFromIndex(refreshToken);
        if (isDatabasePolicyEnabled(databasePolicy)) {
            // Delete the access tokens indexed in the database under this refresh token. This
            // runs after the tokens in memory are revoked, so a failure here leaves none of them.
            deleteDatabaseTokens(databasePolicy, refreshToken, state);
        }
        return tokenInfo;
    }

    /**
     * Deletes the access tokens indexed in the database under the specified refresh token, then
     * deletes the index entries themselves.
     *
     * @param databasePolicyName {@link String} The name of the token database policy
     * @param refreshToken {@link String} The refresh token whose access tokens are deleted.
     * @param state {@link ProcessState} The state of the process
     */
    private static void deleteDatabaseTokens(String databasePolicyName, String refreshToken, ProcessState state) {
        // Index rows are looked up by refresh token alone, with no access token given.
        DatabasePolicy databasePolicy = DatabaseManager.getInstance().getDatabasePolicy(databasePolicyName);
        // Get all access tokens for the specified refresh
        try {
            // A DatabaseException stops the remaining access token deletes. The failure is logged
            // and thrown, and the index rows are then left in place.
            for (TokenIndexRow tokenIndexRow : TokenIndexDao.find(databasePolicy, refreshToken, null, state)) {
                //delete all access tokens
                TokenDao.delete(databasePolicy, null, OAuthTokenType.ACCESS, tokenIndexRow.getAccessToken(), state);
            }
        } catch (DatabaseException e) {
            LOGGER.warning("OAUTH_TOKEN_DATA_FAILED_TO_DELETE_OAUTH_TOKEN", e);
            throw new IllegalStateException(e.getMessage(), e);
        }
        // Delete the index entries of the refresh token
        TokenIndexDao.delete(databasePolicy, refreshToken, null, state);
    }

    /**
     * Contains information about an OAuth authorization code issued.
     */
    public static final class CodeInfo {

        private final AccessUser subject;
        private final String clientId;
        private final String scope;
        private final String redirectUri;


        /**
         * Constructs a <code>CodeInfo</code> instance.
         * 
         * @param subject {@link AccessUser} The user associated with the code
         * @param clientId {@link String} The client identifier
         * @param scope {@link String} The scope associated with the authorization code
         * @param redirectUri {@link String} A redirect URI specified in the OAuth authorize request
         */
        public CodeInfo(AccessUser subject, String clientId, String scope, String redirectUri) {
            this.subject = subject;
            this.clientId = clientId;
            this.scope = scope;
            this.redirectUri = redirectUri;
        }

        /**
         * Retrieves the subject.
         * 
         * @return {@link AccessUser} The subject
         */
        public AccessUser getSubject() {
            return subject;
        }

        /**
         * Retrieves the client identifier.
         * 
         * @return {@link String} the client identifier
         */
        public String getClientId() {
            return clientId;
        }

        /**
         * Retrieves the scope.
         * 
         * @return String The scope
         */
        public String getScope() {
            return scope;
        }
        
        /**
         * The redirect URI that was specified on the authorize request.
         *
         * @return String The redirect URI
         */
        public String getRedirectUri() {
            return redirectUri;
        }
    }

    /**
     * Contains information about an OAuth token issued and related data. Extended by classes
     * representing access tokens or refresh tokens.
     */
    public static class TokenInfo {

        private final Map<String, Object> attributes;
        private final String clientId;
        private final String scope;


        /**
         * Constructs a <code>TokenInfo</code> instance.
         * 
         * @param attributes {@link Map} The attributes of the user associated with the token
         * @param clientId {@link String} The client identifier
         * @param scope {@link String} The scope granted with the token
         */
        public TokenInfo(Map<String, Object> attributes, String clientId, String scope) {
            this.attributes = attributes;
            this.clientId = clientId;
            this.scope = scope;
        }

        /**
         * Retrieves attributes of the user associated with the token.
         * 
         * @return {@link Map} The attributes
         */
        public Map<String, Object> getAttributes() {
            return attributes;
        }


        /**
         * Retrieves the identifier of the client associated with the token.
         * 
         * @return {@link String} The client identifier
         */
        public String getClientId() {
            return clientId;
        }

        /**
         * Retrieves the scope granted with the token.
         *
         * @return {@link String} The scope
         */
        public String getScope() {
            return scope;
        }
    }

    /**
     * Contains information about an OAuth access token issued.
     */
    public static final class AccessTokenInfo extends TokenInfo {

        /**
         * Constructs an <code>AccessTokenInfo</code> instance.
         * 
         * @param attributes {@link Map} The attributes of the user associated with the token
         * @param clientId {@link String} The client identifier associated with the token
         * @param scope {@link String} The scope granted with the token
         */
        public AccessTokenInfo(Map<String, Object> attributes, String clientId, String scope) {
            super(attributes, clientId, scope);
        }

    }

    /**
     * Contains information about OAuth refresh tokens.
     */
    public static final class RefreshTokenInfo extends TokenInfo {

        /**
         * Constructs a <code>RefreshTokenInfo</code> instance.
         *
         * @param attributes {@link Map} The attributes of the user associated with the token
         * @param clientId {@link String} The client identifier associated with the token
         * @param scope {@link String} The scope granted with the token
         */
        public RefreshTokenInfo(Map<String, Object> attributes, String clientId, String scope) {
            super(attributes, clientId, scope);
        }

    }

    /**
     * Clears the code, access and refresh token caches of the specified policy.
     * @param referenceName The reference name of the policy whose caches are cleared.
     */
    public static void clearCaches(String referenceName) {
        // Creates any cache that doesn't exist yet. The refresh token index and the database rows
        // are left untouched.
        codeCache(referenceName).clear();
        accessCache(referenceName).clear();
        refreshCache(referenceName).clear();
    }

    /**
     * Schedules expiry tasks for the specified database policy. One task runs daily starting at the
     * date given by {@link DateHelper#tomorrow()}; the other runs once after a delay of five minutes
     * and can be cancelled with {@link #cancelExpiry(String)}.
     *
     * @param databasePolicyName {@link String} The name of the token database policy
     */
    private static void scheduleExpiry(String databasePolicyName) {
        // Schedules two tasks for a database policy: one repeats every 24 hours from tomorrow, and
        // the other runs once after 300000 ms. While the policy name stays in sessionTasks, later
        // calls schedule nothing, even after the one-time task has run.
        synchronized (LOCK) {
            if (StringUtils.isEmpty(databasePolicyName)) {
                return;
            }
            if (timer == null) {
                // A daemon thread, so the timer does not keep the JVM alive.
                timer = new Timer("Session Manager", true);
            }
            if (!sessionTasks.containsKey(databasePolicyName)) {
                // This task is not recorded anywhere; only shutdownTimer stops it.
                timer.schedule(new ExpiryTask(databasePolicyName), DateHelper.tomorrow(), SESSION_PERIOD_MILLIS);
                ExpiryTask expire = new ExpiryTask(databasePolicyName);
                timer.schedule(expire, SESSION_TIMEOUT_MILLIS);
                sessionTasks.put(databasePolicyName, expire);
            }
        }
    }

    /**
     * Shuts down the timer running the expiry tasks.
     */
    public static void shutdownTimer() {
        synchronized (LOCK) {
            if (timer != null) {
                // Cancelling the Timer discards every task scheduled on it, including the daily
                // ones.
                timer.cancel();
                timer = null;
            }
        }
    }


    /**
     * Cancels the one-time expiry task scheduled for the specified database policy.
     *
     * @param databasePolicyName {@link String} The name of the token database policy
     */
    public static void cancelExpiry(String databasePolicyName) {
        synchronized (LOCK) {
            if (StringUtils.isEmpty(databasePolicyName) || (timer == null || !sessionTasks.containsKey(databasePolicyName))) {
                return;
            }
            // Cancels only the one-time task and removes its entry; the daily task for the policy
            // keeps running.
            sessionTasks.remove(databasePolicyName).cancel();
        }
    }

    /**
     * Check that the database policy name is not empty and has an enabled policy configured.
     *
     * @param databasePolicyName {@link String} The name of the token database policy
     * @return true if the policy exists and is enabled
     */
    public static boolean isDatabasePolicyEnabled(String databasePolicyName) {
        // An empty name counts as disabled without asking the DatabaseManager.
        if (StringUtils.isEmpty(databasePolicyName)) {
            return false;
        }
        DatabasePolicy policy = DatabaseManager.getInstance().getDatabasePolicy(databasePolicyName);
        return policy != null && policy.isEnabled();
    }

    /**
     * Persists an index entry linking an access token to a refresh token, so that deleting the
     * refresh token can delete the associated access token.
     *
     * @param databasePolicy {@link String} The name of the token database policy
     * @param refreshToken {@link String} The refresh token
     * @param accessToken {@link String} The access token
     * @param expiry int The number of seconds before the entry expires
     * @param state {@link ProcessState} The state of the process
     */
    public static void persistCode(String databasePolicy, String refreshToken, String accessToken, int expiry,
            ProcessState state) {

        // Writes an index row that links an access token to a refresh token. No expiry task is
        // scheduled here.
        TokenIndexRow tokenIndexRow = new TokenIndexRow();
        tokenIndexRow.setRefreshToken(refreshToken);
        tokenIndexRow.setAccessToken(accessToken);
        // The row expires expiry seconds from now; for example, 3600 gives now plus 3,600,000 ms.
        tokenIndexRow.setExpiration(new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiry)));
        TokenIndexDao tokenIndexDao = new TokenIndexDao();
        TokenIndexInsert tip = new TokenIndexInsert();
        tip.setRow(tokenIndexRow);
        tip.setDatabasePolicy(databasePolicy);
        try {
            tokenIndexDao.insert(tip, state);
        } catch (DatabaseException e) {
            // Wrapped in an unchecked exception, so callers must be ready for a runtime failure.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Persists an access or refresh token by its value and database type to the specified database policy.
     *
     * @param databasePolicy {@link String} The name of the token database policy
     * @param referenceName {@link String} The policy being used for the current invocation
     * @param tokenValue {@link String} The value of the token
     * @param info {@link TokenInfo} The token properties, client identifier and scope.
     * @param expiry int The number of seconds before the token expires
     * @param state {@link ProcessState} The state of the process
     */
    private static void persistToken(String databasePolicy, String referenceName, String tokenValue, TokenInfo info,
            int expiry, ProcessState state) {

        TokenRow tokenRow = new TokenRow();
        TokenInsert tokenInsert = new TokenInsert();
        TokenDao dao = new TokenDao();

        tokenRow.setReferenceName(referenceName);
        OAuthTokenType tokenType;
        // The token type comes from the runtime class of info; a plain TokenInfo is rejected.
        if (info instanceof AccessTokenInfo) {
            tokenType = OAuthTokenType.ACCESS;
        } else if (info instanceof RefreshTokenInfo) {
            tokenType = OAuthTokenType.REFRESH;
        } else {
            throw new IllegalStateException("Unrecognized token info type: " + info);
        }
        tokenRow.setTokenType(tokenType);
        tokenRow.setAttributes(info.getAttributes());
        tokenRow.setTokenValue(tokenValue);
        tokenRow.setScope(info.getScope());
        // Same arithmetic as the index row: now plus expiry seconds converted to milliseconds.
        tokenRow.setExpiration(new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expiry)));
        tokenRow.setClientId(info.getClientId());
        tokenInsert.setRow(tokenRow);
        tokenInsert.setDatabasePolicy(databasePolicy);
        try {
            dao.insert(tokenInsert, state);
        } catch (DatabaseException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }

        // Make sure the expiry tasks run for this database policy.
        scheduleExpiry(databasePolicy);
    }

    /**
     * Retrieves the TokenInfo for the specified token, or <code>null</code> if it is missing or expired.
     *
     * @param databasePolicyName {@link String} The name of the token database policy
     * @param referenceName {@link String} The policy being used for the current invocation
     * @param tokenType {@link OAuthTokenType} The type of token (access or refresh)
     * @param tokenValue {@link String} The value of the token
     * @param state {@link ProcessState} The state of the process
     */
    private static TokenInfo loadToken(String databasePolicyName, String referenceName, OAuthTokenType tokenType,
            String tokenValue, ProcessState state) {
        DatabasePolicy databasePolicy = DatabaseManager.getInstance().getDatabasePolicy(databasePolicyName);
        TokenRow tokenRow;
        try {
            tokenRow = TokenDao.find(databasePolicy, referenceName, tokenType, tokenValue, state);
            long now = System.currentTimeMillis();
            // Only an expiration strictly before now counts as expired; a row expiring at exactly
            // now is still returned.
            if (tokenRow == null || tokenRow.getExpiration().getTime() < now) {
                return null;
            }
            if (OAuthTokenType.ACCESS == tokenType) {
                return new AccessTokenInfo(tokenRow.getAttributes(), tokenRow.getClientId(), tokenRow.getScope());
            }
            if (OAuthTokenType.REFRESH == tokenType) {
                return new RefreshTokenInfo(tokenRow.getAttributes(), tokenRow.getClientId(), tokenRow.getScope());
            }
            // Any token type other than ACCESS or REFRESH is rejected.
            throw new IllegalStateException("Unrecognized token type: " + tokenType);
        } catch (DatabaseException e) {
            // Database failures during lookup surface as IllegalStateException rather than as a
            // null result.
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Deletes the refresh or access token from the database.
     *
     * @param tokenValue {@link String} The value of the token
     * @param referenceName {@link String} The policy being used for the current invocation
     * @param tokenType {@link OAuthTokenType} The type of token (access or refresh)
     * @param databasePolicyName {@link String} The name of the token database policy
     * @param state {@link ProcessState} The state of the process
     */
    private static void deleteToken(String tokenValue, String referenceName, OAuthTokenType tokenType,
            String databasePolicyName, ProcessState state) {
        DatabasePolicy databasePolicy = DatabaseManager.getInstance().getDatabasePolicy(databasePolicyName);
        TokenDao.delete(databasePolicy, referenceName, tokenType, tokenValue, state);
    }
}
