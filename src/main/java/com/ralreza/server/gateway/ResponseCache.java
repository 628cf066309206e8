package com.ralreza.server.gateway;

import com.ralreza.server.GlobalVariables;
import com.ralreza.server.ManagerException;
import com.ralreza.server.XmlServer;
import com.ralreza.server.database.DatabaseManager;
import com.ralreza.server.database.RedisPolicy;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.listener.ProcessStateKey;
import com.ralreza.server.logging.LoggingManager;
import com.ralreza.server.logging.TypedLogger;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.DataFunnelExportException;
import com.ralreza.server.process.ProcessException;
import com.ralreza.server.process.task.Cache;
import com.ralreza.util.TimedCache;
import com.ralreza.util.ExpiringCache;
import com.ralreza.util.FastProperties;
import com.ralreza.util.FileUtils2;
import com.ralreza.util.function.ThrowingSupplier;
import com.ralreza.util.LowMemoryException;
import com.ralreza.util.MultiMap;
import com.ralreza.util.ResourceCloser;
import com.ralreza.util.StreamUtils;
import com.ralreza.util.StringUtils;
import com.ralreza.util.SystemUtil;
import com.ralreza.util.resources.ResourceBundleWrapper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import redis.clients.jedis.ClusterPipeline;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.Transaction;
import redis.clients.jedis.UnifiedJedis;

/**
 * Response cache for processors that have a cache policy.
 * <p>
 * Cached responses are held in memory per policy and persisted to Redis
 * (if enabled for the policy) and to the file system (local or NFS).
 *
 * @see CachePolicy
 */
public final class ResponseCache {
	/**
	 * The format used for HTTP date headers (GMT).
	 */
	public static final DateFormat HTTP_DATE_FORMAT;
	
	static {
		// Day and month names are English, as HTTP dates require. The z pattern prints GMT in this time
		// zone.
		HTTP_DATE_FORMAT = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		HTTP_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
	
	// prefix for temporary files written before being renamed into place
	public static final String TEMP_PREFIX = "tmp";
	/**
	 * The Redis hash field that holds the response body.
	 */
	public static final byte[] REQUEST_KEY = StringUtils.getUtf8Bytes("request");
	
	// response headers that are not copied into a cached entry
	private static final Set<String> HOP_BY_HOP_HEADERS;
	static {
		HOP_BY_HOP_HEADERS = new HashSet<>();
		HOP_BY_HOP_HEADERS.add("Connection".toUpperCase());
		HOP_BY_HOP_HEADERS.add("keep-alive".toUpperCase());
		HOP_BY_HOP_HEADERS.add("Proxy-Authenticate".toUpperCase());
		HOP_BY_HOP_HEADERS.add("Proxy-Authorization".toUpperCase());
		HOP_BY_HOP_HEADERS.add("TE".toUpperCase());
		HOP_BY_HOP_HEADERS.add("Trailer".toUpperCase());
		HOP_BY_HOP_HEADERS.add("Transfer-Encoding".toUpperCase());
		HOP_BY_HOP_HEADERS.add("Upgrade".toUpperCase());
		// These are excluded because Expires, Last-Modified and Content-Type are regenerated or
		// stored separately.
		HOP_BY_HOP_HEADERS.add("Date".toUpperCase());
		HOP_BY_HOP_HEADERS.add("Expires".toUpperCase());
		HOP_BY_HOP_HEADERS.add("Last-Modified".toUpperCase());
		HOP_BY_HOP_HEADERS.add("Content-Type".toUpperCase());
	}
	
	// further response headers that are not copied into a cached entry
	private static final Set<String> ACCEPT_RANGES_HEADERS;
	static {
		ACCEPT_RANGES_HEADERS = new HashSet<>();
		ACCEPT_RANGES_HEADERS.add("Accept-Ranges".toUpperCase());
	}
	
	/**
	 * Order matters because applyRules stops at the first failing rule.
	 */
	private static final List<CacheRule> VALIDATION_RULES = new ArrayList<>();
	static {
		VALIDATION_RULES.add(new HeaderRule());
		VALIDATION_RULES.add(new ResponseCacheRule());
		VALIDATION_RULES.add(new ConditionalRule());
		VALIDATION_RULES.add(new CacheControlRule());
	}
	
	private static final List<CacheRule> STORAGE_RULES = new ArrayList<>();
	static {
		STORAGE_RULES.add(new ConditionalRule());
		STORAGE_RULES.add(new CacheControlRule());
		STORAGE_RULES.add(new ExpiryRule());
		STORAGE_RULES.add(new ContentTypeRule());
	}
	
	public static final String REQUEST_EXTENSION = ".request";
	/**
	 * The extension used for cached response header (.properties) files.
	 */
	public static final String PROPERTIES_EXTENSION = ".properties";
	static final String EXPIRATION_KEY = "expiration";
	private static final String LAST_MODIFIED_KEY = "lastModified";
	private static final String CONTENT_TYPE_KEY = "contentType";
	private static final String STATUS_CODE_KEY = "statusCode";
	private final File cacheDir;
	private static final String HEADER_KEY_PREFIX = "header";
	
	private static final String LOCK_EXTENSION = ".lck";
	private final CacheStats stats;
	private static final TypedLogger logger = LoggingManager.getInstance().getSystemLogger();
	private static ResponseCache instance;
	private final ScheduledExecutorService scheduler;
	private final Map<String, PolicyCache> policyCaches;
	private final ConcurrentHashMap<String, PolicyEntryGroup> policyGroups;
	/**
	 * Policy name to key to fill. Each inner map is guarded by its own lock.
	 */
	private final Map<String, Map<String, PendingFill>> pendingFills;
	private final Map<String, NfsState> nfsStates;
	private final ExecutorService executor;
	private final Set<String> failingPolicies;
	
	/**
	 * This constructor should not be called directly. Use {@link #getInstance()} instead.
	 */
	private ResponseCache() {
		// Appliances keep the cache under the server base directory; others use java.io.tmpdir.
		String cacheDirPath = SystemUtil.isAppliance() ?
			XmlServer.getBaseDirectory() :
			System.getProperty("java.io.tmpdir");
		cacheDir = new File(cacheDirPath, "caching");
		if(!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		File nfsRootDir = new File(NfsMounter.NFS_ROOT);
		if(NfsMounter.isNfsAvailable() && !nfsRootDir.exists()) {
			nfsRootDir.mkdirs();
		}
		policyCaches = new HashMap<>();
		policyGroups = new ConcurrentHashMap<>();
		pendingFills = new HashMap<>();
		stats = new CacheStats();
		nfsStates = new HashMap<>();
		// One thread, so NFS retries and eviction removals run one after another.
		scheduler = Executors.newScheduledThreadPool(1);
		// Unbounded threads, one per NFS lookup in flight.
		executor = Executors.newCachedThreadPool();
		failingPolicies = new HashSet<>();
	}
	
	/**
	 * <p>Retrieves a shared instance of this response cache.</p>
	 *
	 * @return a shared {@code ResponseCache} object.
	 */
	public static final synchronized ResponseCache getInstance() {
		if(instance == null) {
			instance = new ResponseCache();
		}
		return instance;
	}
	

	/**
	 * Returns whether the cached response loaded in the state does not belong to
	 * the given policy and cache key. This is the case if no cached response is
	 * loaded in the state, or it was loaded for another policy or another key.
	 * 
	 * @param state - the current state
	 * @param policy - the cache policy being processed
	 * @param cacheKey - the key/identifier for the cache entry, or null to use the key of the state
	 * @return true if the cached response is considered stale.
	 */
	public static boolean isCachedResponseStale(
		ProcessState state,
		CachePolicy policy,
		String cacheKey
	) {
		CachedResponseKey ref = (CachedResponseKey)state.getStateValue(
			ProcessStateKey.CACHED_RESPONSE
		);
		if(ref == null) { // no cache response loaded in state
			return true;
		}
		
		String policyName = policy.getReferenceName();
		if(!Objects.equals(ref.getPolicyName(), policyName)) {
			return true;
		}
		
		// A null key falls back to the state's own cache key.
		if(cacheKey == null) { // if no cacheKey parameter
			cacheKey = cacheKeyOf(state); // get cache of state
		}
		return !Objects.equals(ref.getKey(), cacheKey);
	}
	
	/**
	 * <p>Stores/Updates a response, check first if the response passes
	 * all the storage rules, if not then the response is not stored.</p>
	 *
	 * @param state - contains all the state of the current request
	 * @param funnel - contains the response
	 * @param policy - the cachePolicy to be evaluated
	 * @throws DataFunnelExportException if an error occurs when obtaining the stream.
	 * @throws IOException               if an error occurs when saving the file.
	 * @throws LowMemoryException        if an error occurs when saving the file to memory cache.
	 */
	public void storeResponse(
		ProcessState state,
		DataFunnel funnel,
		CachePolicy policy
	) throws DataFunnelExportException, IOException, LowMemoryException {
		try {
			boolean registered;
			if(shouldStore(state, policy)) {
				// calculate cacheKey
				String cacheKey = cacheKeyOf(state);
				if(StringUtils.isEmpty(cacheKey)) {
					return;
				}
				TimedCache<String, CachedFile> policyCache = policyCache(policy);
				try {
					// A state that already holds CACHE_ENGINE_KEY registered the fill earlier, for
					// example through isCached, so this request owns the fill.
					if(!state.hasState(ProcessStateKey.CACHE_ENGINE_KEY)) {
						// register into pendingFills
						PendingFill currentPendingFill = registerPendingFill(state, policy, cacheKey);
						
						if(currentPendingFill == null) {
							// no other fill was pending, so this thread stores the entry
							registered = true;
						} else {
							// another fill is already pending for this key
							registered = false;
						}
					} else {
						// this state already holds the pending fill
						registered = true;
					}
				} catch(OverlappingFileLockException e) {
					// The file lock could not be taken because it is already held in this JVM.
					// This request does not store the entry, and the finally block still releases
					// whatever was registered.
					registered = false;
				}
				
				if(registered) {
					boolean stored = false;
					synchronized(policyCache) {
						// Stores only when the key is absent or its entry was last accessed at
						// least a minute ago. isExpired works from the last access time, not from
						// the entry's expiry time.
						if(!policyCache.containsKey(cacheKey) || isExpired(policyCache.get(cacheKey))){
							// Converted to whole seconds, so a timeout under one second, such as
							// 500 ms, becomes 0 and nothing is stored.
							long timeoutSeconds = policy.getTimeUnit().toSeconds(policy.getCacheTimeout());
							if(timeoutSeconds > 0) {
								stored = putIfCacheable(
									cacheKey,
									policyCache,
									buildCachedFile(cacheKey, funnel, state, policy),
									timeoutSeconds
								);
							}
						}
					}
					if(stored && logger.isFineEnabled()) {
						logger.fine("CACHE_POLICY_STORING_CACHE_ENTRY", new Object[]{cacheKey, policy.getDisplayString()});
					}
				}
			}
		} finally {
			// Always runs, even when the rules reject the response or a write throws. It removes
			// this state's pending fill and wakes its waiters; without it they would block for up
			// to 10 seconds.
			releasePendingFill(state);
		}
	}

	private static boolean putIfCacheable(
		String cacheKey,
		TimedCache<String, CachedFile> policyCache,
		CachedFile response,
		long timeoutSeconds
	) throws LowMemoryException {
		// The entry needs both remaining time and a positive timeout; either at zero means it is
		// not cached.
		if(response.getRemainingSeconds() > 0 && timeoutSeconds > 0) {
			policyCache.putWithExpiry(cacheKey, response, timeoutSeconds);
			return true;
		}
		return false;
	}

	private boolean isExpired(CachedFile cachedResponse) {
		final long now = System.currentTimeMillis();
		final long lastAccessTime = cachedResponse.getLastAccessTime();
		final long oneMinute = TimeUnit.MINUTES.toMillis(1);
		// True once a full minute has passed since the last access. For example, an entry last
		// accessed at 60,000 ms counts as expired from 120,000 ms on.
		return now - lastAccessTime >= oneMinute;
	}

	private Map<String, PendingFill> pendingFillsFor(CachePolicy policy) {
		return pendingFillsByName(policy.getReferenceName());
	}

	PolicyCache policyCache(CachePolicy policy) {
		return getOrCreatePolicyCache(policy);
	}
	
	private Map<String, PendingFill> pendingFillsByName(final String policyName) {
		synchronized(pendingFills) {
			return pendingFills.computeIfAbsent(policyName, k -> new HashMap<>());
		}
	}
	
	/**
	 * Gets a {@code PolicyEntryGroup} for a given {@code CachePolicy}. This
	 * group contains all of the statistics for the entire policy, as well as
	 * statistics for the policy's current cache entries.
	 *
	 * @return the {@code PolicyEntryGroup}.
	 */
	public PolicyEntryGroup getPolicyGroup(CachePolicy policy) {
		synchronized(policyGroups) {
			String policyName = policy.getReferenceName();
			PolicyEntryGroup group = policyGroups.get(policyName);
			if(group == null) {
				group = new PolicyEntryGroup(policy);
				policyGroups.put(policyName, group);
			}
			return group;
		}
	}
	
	/**
	 * Builds a {@link CachedFile} using the properties of the current process state and
	 * the {@link DataFunnel}. Every newly built {@link CachedFile} is also stored on disk
	 * and, if enabled for the policy, in Redis.
	 *
	 * @param cacheKey - the cacheKey as used by the cache to store the cache entry.
	 * @param funnel - contains the response from the other server in funnel form.
	 * @param state - the current state of the current request.
	 * @param policy - the cache policy entry.
	 * @return the newly constructed cache entry of the resource as a {@link CachedFile}.
	 * @throws DataFunnelExportException if an error occurs during the stream extraction of customData of dataFunnel.
	 * @throws IOException if reading the funnel stream fails or writing the process state content to the disk is unsuccessful.
	 */
	CachedFile buildCachedFile(
		String cacheKey,
		DataFunnel funnel,
		ProcessState state,
		CachePolicy policy
	) throws DataFunnelExportException, IOException {
		// create new cachedFile with the cachedFileKey
		CachedFile response = new CachedFile();
		response.setPath(cacheKey);
		
		// include status, contentType, responseHeaders
		response.setStatus(state.getHttpStatus());
		response.setContentType(state.getContentType());
		MultiMap headers = copyResponseHeaders(state, response);
		
		applyExpiry(policy, response, headers);
		
		long lastModified = System.currentTimeMillis();
		// Age backdates the load time: Age 120 at time T gives T - 120,000 ms. An unparseable Age
		// leaves the load time unset.
		if(headers.contains("Age")) {
			try {
				int age = Integer.parseInt(headers.getValues("Age").get(0));
				// the Age header is given in seconds
				response.setLoadTime(lastModified - TimeUnit.SECONDS.toMillis(age));
			} catch(Exception e) {} // ignore and continue
		} else {
			response.setLoadTime(lastModified);
		}
		// Last-Modified is never copied from the origin response, because it is in
		// HOP_BY_HOP_HEADERS. It is therefore set from the load time here.
		if(!headers.contains("Last-Modified")) {
			headers.replace("Last-Modified", formatHttpDate(response.getLoadTime()));
		}
		// Remove content encoding header from response
		if(headers.contains("Content-Encoding")) {
			headers.remove("Content-Encoding");
		}
		
		// A Redis failure is only logged, and the entry is still written to disk.
		if(policy.isUseRedis()) {
			String redisPolicy = policy.getRedisPolicy();
			if(isRedisEnabled(redisPolicy)) {
				try {
					storeInRedis(cacheKey, funnel, policy, response);
				} catch(Throwable e) {
					logger.warning("CACHE_POLICY_REDIS_FAILURE", new String[]{redisPolicy, policy.getDisplayString()}, e);
				}
			}
		}
		storeOnDisk(cacheKey, policy, response, funnel.getStream());
		
		// Set after the writes, so the one-minute isExpired window starts when the entry is
		// complete.
		response.setLastAccessTime(System.currentTimeMillis());
		response.setValid(true);
		return response;
	}

	private static MultiMap copyResponseHeaders(
		ProcessState state,
		CachedFile response
	) {
		MultiMap srcHeaders = state.getResponseHeaders();
		MultiMap destHeaders = response.getHeaders();
		if(srcHeaders != null) {
			Iterator<String[]> i = srcHeaders.flatIterator();
			while(i.hasNext()) {
				String[] pair = i.next();
				String headerName = pair[0];
				String headerValue = pair[1];
				// Names are uppercased because both exclusion sets hold uppercase names, so the
				// match ignores case.
				String headerKey = headerName.toUpperCase();
				if(
					!HOP_BY_HOP_HEADERS.contains(headerKey) &&
						!ACCEPT_RANGES_HEADERS.contains(headerKey) &&
						headerValue != null
				) {
					// copy headers without ACCEPT_RANGES_HEADERS and HOP_BY_HOP_HEADERS
					destHeaders.add(headerName, headerValue);
				}
			}
		}
		return destHeaders;
	}

	@Nonnull
	static String formatHttpDate(long date) {
		String temp;
		// SimpleDateFormat is not thread-safe, so every use locks on it.
		synchronized(HTTP_DATE_FORMAT) {
			temp = HTTP_DATE_FORMAT.format(new Date(date));
		}
		return temp;
	}
	
	private void storeInRedis(
		String cacheKey,
		DataFunnel funnel,
		CachePolicy policy,
		CachedFile response
	) throws DataFunnelExportException {
		String redisKey = redisKey(cacheKey, policy);
		UnifiedJedis redisClient = redisClient(policy);
		if(redisClient == null) {
			// no redis client available
			return;
		}
		Properties responseProps = toProperties(response);
		Map<String, String> responseMap = new HashMap<>();
		for(String key : responseProps.stringPropertyNames()) {
			responseMap.put(key, responseProps.getProperty(key));
		}
		// Redis expiry uses the policy's next expiration, not the expiry computed by applyExpiry.
		// Milliseconds are truncated to seconds, for example 90,500 ms becomes 90 s.
		long expiration = policy.getNextExpiration();
		// Cluster clients get a pipeline, which sends the commands together but not as a
		// transaction. Other clients use MULTI/EXEC.
		if(redisClient instanceof JedisCluster) {
			try (
				ClusterPipeline pipeline = ((JedisCluster)redisClient).pipelined()
			) {
				pipeline.hset(redisKey, responseMap);
				// The body is a binary field named by REQUEST_KEY in the same hash as the
				// properties. expireAt then applies to the whole hash.
				pipeline.hset(StringUtils.getUtf8Bytes(redisKey), REQUEST_KEY, funnel.getBytes());
				pipeline.expireAt(redisKey, TimeUnit.MILLISECONDS.toSeconds(expiration));
				pipeline.sync();
			}
		} else {
			try (
				Transaction txn = redisClient.multi()
			) {
				txn.hset(redisKey, responseMap);
				txn.hset(StringUtils.getUtf8Bytes(redisKey), REQUEST_KEY, funnel.getBytes());
				txn.expireAt(redisKey, TimeUnit.MILLISECONDS.toSeconds(expiration));
				txn.exec();
			}
		}
	}

	@Nonnull
	static String redisKey(String cacheKey, CachePolicy policy) {
		return "cachePolicy:" + policy.getDisplayName() + ":" + cacheKey;
	}
	
	/**
	 * Stores a {@link CachedFile} and its content on the disk.
	 *
	 * @param cachedFile contains the resource stored in the disk.
	 * @throws IOException if reading the funnel stream fails or writing the process state content to the disk is unsuccessful.
	 */
	private void storeOnDisk(
		String cacheKey,
		CachePolicy policy,
		CachedFile cachedFile,
		InputStream inputStream
	) throws IOException {
		// Write the request/response data to disk
		Properties properties = toProperties(cachedFile);
		writeEntryFiles(policy, cacheKey, inputStream, properties);
	}

	private void writeEntryFiles(
		CachePolicy policy,
		String cacheKey,
		InputStream inputStream,
		Properties properties
	) throws IOException {
		File requestFile = requestFile(policy, cacheKey);
		// The temp file is created in the target directory so the rename stays on one file system.
		// Readers only ever see whole files under the final names.
		File tempRequestFile = File.createTempFile(TEMP_PREFIX, ResponseCache.REQUEST_EXTENSION, requestFile.getParentFile());
		
		// Stores the content in a temp file first
		try (
			InputStream in = inputStream;
			OutputStream out = Files.newOutputStream(tempRequestFile.toPath())
		) {
			StreamUtils.copy(in, out);
		}
		// Move the temp file to the actual cache file
		tempRequestFile.renameTo(requestFile);
		
		// The request file is renamed into place before the properties file. loadFromDisk checks
		// only for the properties file, so once that file exists the content file is already
		// complete.
		File propertiesFile = propertiesFile(policy, cacheKey);
		File tempPropertiesFile = File.createTempFile(TEMP_PREFIX, ResponseCache.PROPERTIES_EXTENSION, propertiesFile.getParentFile());
		try(FileOutputStream out = new FileOutputStream(tempPropertiesFile)) {
			// Properties.store writes a comment line and a timestamp line before the entries.
			properties.store(out, "");
		}
		tempPropertiesFile.renameTo(propertiesFile);
	}
	
	/**
	 * Calculates the expiry time of the cached response being stored and sets its
	 * Expires header. The max-age from "Cache-Control" is used first, then the
	 * "Expires" header (limited to the policy's next expiration), if the policy lists
	 * these headers; otherwise the policy's next expiration is used.
	 *
	 * @param policy          the cache policy specifying the rules for caching.
	 * @param response        the cached file being stored.
	 * @param responseHeaders the headers of the response from the other server
	 */
	static void applyExpiry(
		CachePolicy policy,
		CachedFile response,
		MultiMap responseHeaders
	) {
		Set<String> expiryHeaders = policy.getHeaders();
		long expiration = 0;
		boolean success = false;
		// Cache-Control is honoured only if the policy lists it among its headers.
		if(expiryHeaders.contains("Cache-Control") && responseHeaders.contains("Cache-Control")) {
			String cc = responseHeaders.get("Cache-Control");
			int maxAge = parseMaxAge(cc);
			
			if(maxAge != -1) {
				// For example, max-age=60 gives now + 60,000 ms.
				expiration = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(maxAge);
				response.setExpiryTime(expiration);
				success = true;
				// Expires is rewritten from max-age so the two headers agree.
				responseHeaders.remove("Expires");
				setExpiresHeader(responseHeaders, expiration);
			}
		}
		if(!success) {
			long policyExpiry = policy.getNextExpiration();
			if(expiryHeaders.contains("Expires") && responseHeaders.contains("Expires")) {
				// limit the Expires header to the policy's next expiration
				expiration = parseHttpDate(responseHeaders.getValues("Expires").get(0));
				expiration = Math.min(expiration, policyExpiry);
				setExpiresHeader(responseHeaders, expiration);
				response.setExpiryTime(expiration);
			} else {
				setExpiresHeader(responseHeaders, policyExpiry);
				response.setExpiryTime(policyExpiry);
			}
		}
	}

	private static void setExpiresHeader(MultiMap requestHeaders, long expiration) {
		String formattedDate = formatHttpDate(expiration);
		requestHeaders.replace("Expires", formattedDate);
	}
	
	/**
	 * Scans the cache-control header string for the s-maxage or max-age directive and
	 * returns its value as an int or -1 if the value was not determined.
	 *
	 * @param cacheControl The string value of the Cache-Control HTTP header.
	 * @return int -1 if no max-age directive found in the specified string.
	 */
	static int parseMaxAge(String cacheControl) {
		// Lowercased so directive names match regardless of case.
		cacheControl = cacheControl.toLowerCase();
		int lastMaxAge = -1;
		String[] parts = cacheControl.split(",");
		
		// s-maxage wins whenever it appears anywhere in the header; max-age is used only without
		// it.
		if(cacheControl.contains("s-maxage")) {
			lastMaxAge = findDirectiveValue(parts, "s-maxage");
		} else if(cacheControl.contains("max-age")) {
			lastMaxAge = findDirectiveValue(parts, "max-age");
		}
		return lastMaxAge;
	}

	private static int findDirectiveValue(String[] parts, String marker) {
		for(String part : parts) {
			// directives are usually separated by ", "
			String directive = part.trim();
			// Only the first matching part counts. "public, max-age=300" gives 300, while a bare
			// "max-age" part is skipped. A non-numeric value throws NumberFormatException to the
			// caller.
			if(directive.startsWith(marker)) {
				String[] values = directive.split("=");
				
				if(values.length > 1) {
					return Integer.parseInt(values[1].trim());
				}
			}
		}
		return -1;
	}
	
	/**
	 * Gets the cache key of a {@link ProcessState}: the cache task key if set, else its path.
	 *
	 * @param state - the process state.
	 * @return the cache key.
	 */
	static String cacheKeyOf(ProcessState state) {
		String cacheKey;
		if(state.hasState(ProcessStateKey.CACHE_TASK_KEY)) {
			cacheKey = state.getStringState(ProcessStateKey.CACHE_TASK_KEY);
		} else {
			cacheKey = state.getRequestUri();
		}
		return cacheKey;
	}
	
	private String taskListOf(ProcessState state) {
		String taskList = "";
		if(state.hasState(ProcessStateKey.CACHE_TASK_LIST)) {
			taskList = state.getStringState(ProcessStateKey.CACHE_TASK_LIST);
		}
		return taskList;
	}
	
	/**
	 * Converts a {@link CachedFile} into a {@link Properties} object so that it can be written to .properties file.
	 *
	 * @param cachedFile - contains the resource stored in the disk.
	 * @return {@link Properties} containing the properties of the {@link CachedFile}.
	 */
	public Properties toProperties(CachedFile cachedFile) {
		Properties properties = new FastProperties();

		properties.put(LAST_MODIFIED_KEY, Long.toString(cachedFile.getLoadTime()));
		properties.put(EXPIRATION_KEY, Long.toString(cachedFile.getExpiryTime()));
		properties.put(CONTENT_TYPE_KEY, cachedFile.getContentType());
		properties.put(STATUS_CODE_KEY, Integer.toString(cachedFile.getStatus()));
		
		MultiMap headers = cachedFile.getHeaders();
		if(headers != null) {
			// Each header is stored under the "header" prefix, for example ETag as "headerETag".
			headers.flatIterator().forEachRemaining(h ->
				properties.put(HEADER_KEY_PREFIX + h[0], h[1])
			);
		}
		
		return properties;
	}

	/**
	 * Returns the properties file of the cache file.
	 *
	 * @param policy - the cache policy entry.
	 * @param cacheKey - key used by the cache as the name of the resource file.
	 * @return the properties file of the cache file.
	 */
	File propertiesFile(CachePolicy policy, String cacheKey) {
		return cacheFile(policy, cacheKey, PROPERTIES_EXTENSION);
	}

	/**
	 * Returns the request file, which holds the cached content.
	 *
	 * @param policy - the cache policy entry.
	 * @param cacheKey - key used by the cache as the name of the resource file.
	 * @return the request file.
	 */
	public File requestFile(CachePolicy policy, String cacheKey) {
		return cacheFile(policy, cacheKey, REQUEST_EXTENSION);
	}
	
	/**
	 * Returns the lock file, which is locked while a cache entry is being filled.
	 *
	 * @param cacheKey - key used by the cache as the name of the resource file.
	 * @return the lock file.
	 */
	private File lockFile(CachePolicy policy, String cacheKey) {
		return cacheFile(policy, cacheKey, LOCK_EXTENSION);
	}
	
	private File cacheFile(CachePolicy policy, String cacheKey, String extension) {
		File policyDir = policyDirectory(policy);
		// Created on demand, even when only a path is being computed.
		if(!policyDir.exists()) {
			policyDir.mkdirs();
		}
		// The file name is derived from the key via StringUtils.sha1, so any key yields a valid
		// name. The .request, .properties and .lck files of one entry share a base name, which
		// requestFileOf relies on.
		String cacheFileName = StringUtils.sha1(cacheKey) + extension;
		return new File(policyDir, cacheFileName);
	}

	/**
	 * <p>Checks to see if the cache has content for a specified cachePolicy and the cache key of the state.</P>
	 *
	 * @param state - the process state object.
	 * @param policy - the cache policy to be evaluated.
	 * @return true if an entry is found in the cache, false otherwise.
	 */
	public boolean isCached(ProcessState state, CachePolicy policy) {
		String cacheKey = cacheKeyOf(state);
		if (StringUtils.isEmpty(cacheKey)) {
			return false;
		}
		PolicyCache policyCache = getOrCreatePolicyCache(policy);
		boolean alreadyCached = existsInCache(policy, cacheKey, policyCache);
		
		// Hit or miss is recorded from the direct store check, before waiting on any pending fill.
		recordWrite(cacheKey, alreadyCached, policy, taskListOf(state));
		
		if (!alreadyCached) {
			// When no fill is pending, this registers one in the state, making this request the
			// filler that storeResponse expects.
			alreadyCached = isFilledOrExists(state, policy, cacheKey, policyCache);
		}
		return alreadyCached;
	}

	/**
	 * Checks whether the resource is cached already by searching, in this order:
	 * <p>
	 * a) the in-memory policy cache.<br>
	 * b) the redis cache (depending on the policy's useRedis property); its answer is returned if it can be asked.<br>
	 * c) the local or nfs file system.
	 *
	 * @param policy - the cache policy entry.
	 * @param cacheKey - key used by the cache as the name of the resource file.
	 * @return true if the resource is cached.
	 */
	boolean existsInCache(CachePolicy policy, String cacheKey, PolicyCache policyCache) {
		synchronized(policyCache) {
			if(policyCache.containsKey(cacheKey)) {
				return true;
			}
		}
		if(policy.isUseRedis()) {
			String redisPolicy = policy.getRedisPolicy();
			if(isRedisEnabled(redisPolicy)) {
				UnifiedJedis redisClient = redisClient(policy);
				if(redisClient != null) {
					try {
						// When Redis can be asked, its answer is final, so a false here skips the
						// disk check. Only a Redis error falls through to the file system.
						return redisClient.exists(redisKey(cacheKey, policy));
					} catch(Throwable e) {
						logger.warning("CACHE_POLICY_REDIS_FAILURE", new String[]{redisPolicy, policy.getDisplayString()}, e);
					}
				}
			}
		}
		return requestFile(policy, cacheKey).exists();
	}
	
	private static UnifiedJedis redisClient(CachePolicy cachePolicy) {
		DatabaseManager dbManager = DatabaseManager.getInstance();
		UnifiedJedis redisClient = dbManager.getRedisClient(cachePolicy.getRedisPolicy());
		if(redisClient == null) {
			return null;
		}
		return redisClient;
	}
	
	PolicyCache getOrCreatePolicyCache(CachePolicy policy) {
		String policyName = policy.getReferenceName();
		synchronized(policyCaches) {
			PolicyCache policyCache = policyCaches.get(policyName);
			if(policyCache == null) {
				policyCache = new PolicyCache(policy);
				policyCaches.put(policyName, policyCache);
			}
			return policyCache;
		}
	}
	
	/**
	 * Registers a pending fill for the cache key. If another fill is already pending,
	 * waits for it (at most 10 seconds) and then checks whether the entry is cached.
	 *
	 * @param state    The ProcessState specified in the current process.
	 * @param policy   the cache policy being used.
	 * @param cacheKey the cache key of the current request
	 * @return true if the entry was filled by the pending fill or exists, false otherwise
	 */
	public boolean isFilledOrExists(
		ProcessState state,
		CachePolicy policy,
		String cacheKey,
		PolicyCache policyCache
	) {
		// register pendingFill
		PendingFill currentPendingFill = registerPendingFill(state, policy, cacheKey);
		
		boolean isFilledOrExists = false;
		// A non-null result is a fill pending from another request, so this request waits for it.
		// Null means this state has just registered its own fill and is expected to store the
		// entry.
		if(currentPendingFill != null) {
			// wait for the pending fill to resolve
			awaitPendingFill(currentPendingFill);
			synchronized(policyCache) {
				isFilledOrExists = policyCache.containsKey(cacheKey);
			}
		}
		// With NFS, the entry may have been written by another node to the shared directory, so
		// all stores are checked again.
		if(!isFilledOrExists && policy.isUseNfs() && currentPendingFill != null) {
			return existsInCache(policy, cacheKey, getOrCreatePolicyCache(policy));
		}
		return isFilledOrExists;
	}
	
	private void awaitPendingFill(PendingFill currentPendingFill) {
		// if a pending fill exists then block current process from continuing
		// until it is resolved (or expires after max wait time)
		synchronized(currentPendingFill) {
			// The wait is bounded to 10 seconds. Afterwards the fill is marked not pending and
			// everyone is notified, so later waiters on the same object return at once.
			if(currentPendingFill.isPending()) {
				try {
					long maxWaitTime = TimeUnit.SECONDS.toMillis(10);
					currentPendingFill.wait(maxWaitTime);
					currentPendingFill.setPending(false);
					currentPendingFill.notifyAll();
				} catch(InterruptedException ignored) {}
			}
		}
	}
	
	private PendingFill registerPendingFill(ProcessState state, CachePolicy policy, String cacheKey) {
		Map<String, PendingFill> pendingFills = pendingFillsFor(policy);
		PendingFill newPendingFill = null;
		PendingFill pendingFill;
		// The check and the put happen under the per-policy map lock, so each key has at most one
		// pending fill in this JVM.
		synchronized(pendingFills) {
			pendingFill = pendingFills.get(cacheKey);
			if(pendingFill == null) {
				newPendingFill = new PendingFill(policy, cacheKey);
				state.putState(ProcessStateKey.CACHE_ENGINE_KEY, newPendingFill);
				pendingFills.put(cacheKey, newPendingFill);
			}
		}
		// On NFS the file lock also serialises fills across processes sharing the mount.
		// FileChannel.lock blocks until another holder releases it.
		if(newPendingFill != null && policy.isUseNfs() && isNfsUp(policy)) {
			File lockFile = lockFile(policy, cacheKey);
			FileLock lock = acquireFileLock(policy, cacheKey, lockFile);
			newPendingFill.setLock(lock);
		}
		return pendingFill;
	}
	
	private FileLock acquireFileLock(CachePolicy policy, String cacheKey, File lockFile) {
		FileLock lock;
		try {
			// The stream is not closed here. releaseLock closes the channel through lock.channel()
			// after releasing the lock. A failure is logged, marks NFS down and leaves the lock
			// null.
			lock = new FileOutputStream(lockFile).getChannel().lock();
		} catch(IOException e) {
			handleNfsError(policy, e);
			logger.warning("CACHE_ENGINE_FAIL_TO_ACQUIRE_FILE_LOCK", new String[]{cacheKey, policy.getDisplayString()}, e);
			lock = null;
		}
		return lock;
	}
	
	/**
	 * Serves the requested cached data: puts the cached content into the funnel and sets the
	 * status, content type and headers of the state.
	 *
	 * @param state    the current process state.
	 * @param funnel the parameter object which will contain the data.
	 * @param policy   the cache policy that was previously matched.
	 * @throws DataFunnelExportException if an error occurs during the stream extraction of customData of dataFunnel.
	 * @throws IOException if a serious I/O error occurs
	 * @throws LowMemoryException if an error occurs when saving the file to memory cache.
	 */
	public void serveFromCache(
		ProcessState state,
		DataFunnel funnel,
		CachePolicy policy
	) throws DataFunnelExportException, IOException, LowMemoryException {
		String cacheKey = cacheKeyOf(state);
		CachedFile res = lookup(state, policy, cacheKey);
		
		if(logger.isFineEnabled()) {
			logger.fine("CACHE_POLICY_FOUND_CACHE_ENTRY", new Object[]{cacheKey, policy.getDisplayString()});
		}
		
		HttpServletRequest httpRequest = state.getRequest();
		Date conditional = parseIfModifiedSince(httpRequest);
		long lastModified = res.getLoadTime();
		// Full content is served when there is no If-Modified-Since header or the entry was loaded
		// at or after it. For example, loaded at 1,000 ms with If-Modified-Since at 2,000 ms gives
		// 304. HTTP dates have one-second resolution.
		if(conditional == null || lastModified >= conditional.getTime()) {
			File requestFile = requestFile(policy, cacheKey);
			try {
				// The failure paths return without setting CACHED_RESPONSE or async, so the state
				// shows no cached response.
				if(requestFile.length() == 0) {
					cleanCacheEntry(policy, cacheKey, 1);
					return;
				} else if(res.getRemainingSeconds() < 10) {
					// getting close to expiring
					cleanCacheEntry(policy, cacheKey, 2);
					return;
				} else {
					byte[] bytes = FileUtils2.readBytes(requestFile);
					if(bytes == null || bytes.length == 0) {
						cleanCacheEntry(policy, cacheKey, 1);
						return;
					} else {
						funnel.setBytes(bytes);
						// Cloned so the per-response Cache-Control and Age do not change the
						// cached headers.
						MultiMap headers = res.getHeaders().clone();
						applyCompression(state, httpRequest, policy, requestFile.length());
						// For example, 95 seconds remaining gives "public,max-age=95".
						long maxAge = res.getRemainingSeconds();
						StringBuilder controlValue = new StringBuilder();
						controlValue.append("public");
						if(maxAge > 0) {
							controlValue.append(",max-age=").append(maxAge);
						}
						headers.replace("Cache-Control", controlValue.toString());
						headers.replace("Age", Long.toString(res.getAgeSeconds()));
						state.setContentType(res.getContentType());
						state.setHttpStatus(res.getStatus());
						state.setResponseHeaders(headers);
					}
				}
			} catch(FileNotFoundException e) {
				logger.warning("CACHE_ENGINE_FAIL_TO_ACCESS_NFS", new String[]{cacheKey, policy.getDisplayString()}, e);
				cleanCacheEntry(policy, cacheKey, 1);
				return;
			}
		} else { //NOT MODIFIED
			// 304 goes through setHttpStatus, the same setter used for the cached status above.
			state.setHttpStatus(304);
			funnel.setBytes(new byte[]{});
		}
		
		// Both the full and the 304 path record the entry, which isCachedResponseStale compares
		// later.
		state.setAsync(true);
		state.putState(ProcessStateKey.CACHED_RESPONSE, new CachedResponseKey(cacheKey, policy.getReferenceName()));
	}

	@Nullable
	private static Date parseIfModifiedSince(HttpServletRequest httpRequest) {
		Date ifModifiedSince = null;
		if(httpRequest != null) {
			String conditionalStr = httpRequest.getHeader("If-Modified-Since");
			if(!StringUtils.isEmpty(conditionalStr)) {
				synchronized(HTTP_DATE_FORMAT) {
					try {
						ifModifiedSince = HTTP_DATE_FORMAT.parse(conditionalStr);
					} catch(ParseException e) {
						// treat as null
					}
				}
			}
		}
		return ifModifiedSince;
	}
	
	/**
	 * Removes the in-memory entry if it was last accessed at least a minute ago.
	 *
	 * @param policy - CachePolicy entry
	 * @param cacheKey - the key pointing to the resource in the cache.
	 * @param from - code of the failure that caused the cleaning, for logging
	 */
	private void cleanCacheEntry(CachePolicy policy, String cacheKey, int from) {
		PolicyCache policyCache = policyCache(policy);
		boolean removed = false;
		synchronized(policyCache) {
			CachedFile res = policyCache.get(cacheKey);
			if(res != null) {
				if(isExpired(res)) {
					policyCache.remove(cacheKey);
					removed = true;
				}
			}
		}
		if(removed && logger.isFineEnabled()) {
			logger.fine(
				"CACHE_POLICY_CLEANING_CACHE_ENTRY",
				new Object[]{cacheKey, policy.getDisplayString(), Integer.valueOf(from)}
			);
		}
	}
	
	/**
	 * Applies the rules for storing responses:
	 * <ul>
	 * <li>{@link ConditionalRule}
	 * <li>{@link CacheControlRule}
	 * <li>{@link ExpiryRule}
	 * <li>{@link ContentTypeRule}
	 * </ul>
	 *
	 * @param state - contains all the state of the current request
	 * @param policy - the cachePolicy to be evaluated
	 * @return true if passes all rules based on the stored cachePolicy
	 */
	public boolean shouldStore(ProcessState state, CachePolicy policy) throws IOException, LowMemoryException {
		return applyRules(state, policy, STORAGE_RULES);
	}
	
	public CachedFile lookup(
		ProcessState state,
		CachePolicy policy,
		String cacheKey
	) throws IOException, LowMemoryException {
		// On NFS the lookup runs on the executor with a timeout, so a hung mount cannot block the
		// request thread indefinitely.
		if(policy.isUseNfs() && isNfsUp(policy)) {
			return lookupWithTimeout(state, policy, cacheKey, false);
		} else {
			return lookupLocal(state, policy, cacheKey);
		}
	}
	
	private CachedFile lookupWithTimeout(
		ProcessState state,
		CachePolicy policy,
		String cacheKey,
		boolean checkNfsService
	) throws IOException, LowMemoryException {
		Callable<CachedFile> callable = () -> lookupLocal(state, policy, cacheKey);
		// perform lookup asynchronously
		Future<CachedFile> future = executor.submit(callable);
		try {
			return future.get(10, TimeUnit.SECONDS);
		} catch(TimeoutException | InterruptedException e) {
			// For the health probe, a timeout is rethrown as FileNotFoundException, which
			// isNfsFailure counts as a failure. There is no fallback to local in that case.
			if(checkNfsService) {
				throw new FileNotFoundException(e.getMessage());
			}
			handleNfsError(policy, e);
			logger.warning(
				"CACHE_ENGINE_FAIL_TO_ACCESS_NFS",
				new String[]{cacheKey, policy.getDisplayString()},
				e
			);
			// handleNfsError has just marked NFS down, so policyDirectory now resolves to the
			// local directory for this retry.
			return lookupLocal(state, policy, cacheKey);
		} catch(ExecutionException e) {
			logger.warning(
				"CACHE_ENGINE_FAIL_TO_ACCESS_NFS",
				new String[]{cacheKey, policy.getDisplayString()},
				e
			);
			Throwable cause = e.getCause();
			if(cause instanceof IOException) {
				throw (IOException)cause;
			} else {
				throw new IOException(e.getMessage(), e);
			}
		} finally {
			// Interrupts the worker if it is still running. This has no effect once the lookup has
			// finished.
			future.cancel(true);
		}
	}
	
	private CachedFile lookupLocal(
		ProcessState state,
		CachePolicy policy,
		String cacheKey
	) throws IOException, LowMemoryException {
		CachedFile cachedFile;
		TimedCache<String, CachedFile> policyCache = policyCache(policy);
		synchronized(policyCache) {
			cachedFile = policyCache.get(cacheKey);
		}
		if(cachedFile == null) {
			// loadEntry never returns null, but the entry may be invalid when nothing was found.
			cachedFile = loadEntry(policy, cacheKey);
			if(cachedFile.isValid()) {
				long timeoutSeconds = policy.getTimeUnit().toSeconds(policy.getCacheTimeout());
				if(timeoutSeconds > 0){
					putIfCacheable(cacheKey, policyCache, cachedFile, timeoutSeconds);
				} else {
					// A zero cache timeout means entries are not kept, so the files just loaded
					// are removed.
					removeEntry(state, policy, cachedFile, false);
				}
			}
		}
		return cachedFile;
	}

	/**
	 * Loads a cache entry from disk (local or nfs), or from redis if it is not valid on disk.
	 *
	 * @param policy the policy pointing to the resource of the cache.
	 * @param cacheKey the cacheKey (payload)
	 * @return a {@link CachedFile} referring to the resource; it is not valid if none was found
	 */
	private CachedFile loadEntry(CachePolicy policy, String cacheKey) throws IOException {
		CachedFile cachedFile = new CachedFile();
		cachedFile.setPath(cacheKey);
		
		loadFromDisk(policy, cacheKey, cachedFile);
		
		// Redis is consulted only when the disk held no readable entry. A hit there is also
		// written back to disk.
		if(!cachedFile.isValid() && policy.isUseRedis()) {
			String redisPolicy = policy.getRedisPolicy();
			if(isRedisEnabled(redisPolicy)) {
				try {
					loadFromRedis(policy, cacheKey, cachedFile);
				} catch(Throwable e) {
					logger.warning("CACHE_POLICY_REDIS_FAILURE", new String[]{redisPolicy, policy.getDisplayString()}, e);
				}
			}
		}
		return cachedFile;
	}

	private void loadFromRedis(
		CachePolicy policy,
		String cacheKey,
		CachedFile cachedFile
	) throws IOException {
		UnifiedJedis redisClient = redisClient(policy);
		String redisKey = redisKey(cacheKey, policy);
		if(redisClient != null && redisClient.exists(redisKey)) {
			if(logger.isFineEnabled()) {
				logger.fine("CACHE_POLICY_LOAD_FROM_REDIS", redisKey);
			}
			// load from redis and store on disk
			Map<byte[], byte[]> valueMap = redisClient.hgetAll(StringUtils.getUtf8Bytes(redisKey));
			Properties properties = redisMapToProperties(valueMap);
			applyProperties(cachedFile, properties);
			long lastAccessTime = cachedFile.getLoadTime();
			// A missing lastModified property leaves the load time at 0, so the current time is
			// used instead.
			if(lastAccessTime == 0) {
				lastAccessTime = System.currentTimeMillis();
			}
			cachedFile.setLastAccessTime(lastAccessTime);
			cachedFile.setValid(true);
			writeEntryFiles(policy, cacheKey, new ByteArrayInputStream(valueMap.get(REQUEST_KEY)), properties);
		}
	}

	@Nonnull
	private static Properties redisMapToProperties(Map<byte[], byte[]> valueMap) {
		Properties properties = new Properties();
		valueMap.forEach((key, value) -> {
			// Compared by content because byte[] keys use identity equality. This drops the
			// response body field, leaving only header and metadata properties.
			if(!Arrays.equals(REQUEST_KEY, key)) {
				properties.setProperty(
					StringUtils.newStringUtf8(key),
					StringUtils.newStringUtf8(value)
				);
			}
		});
		return properties;
	}

	private void loadFromDisk(
		CachePolicy policy,
		String cacheKey,
		CachedFile cachedFile
	) {
		File cachedPropertiesFile = propertiesFile(policy, cacheKey);
		if(cachedPropertiesFile.exists()) {
			if(logger.isFineEnabled()) {
				logger.fine("CACHE_POLICY_LOAD_FROM_DISK", cacheKey);
			}
			Properties properties = loadProperties(cachedPropertiesFile);
			if(properties == null) {
				return;
			}
			// The last access time comes from the file's modification time, so the one-minute
			// window counts from the last write.
			long lastAccessTime = cachedPropertiesFile.lastModified();
			if(lastAccessTime == 0) { // when File's lastModified() cannot get last modified time
				lastAccessTime = System.currentTimeMillis(); // -> use current system time
			}
			cachedFile.setLastAccessTime(lastAccessTime);
			applyProperties(cachedFile, properties);
			cachedFile.setValid(true);
		}
	}

	@Nullable
	private static Properties loadProperties(File cachedPropertiesFile) {
		if (cachedPropertiesFile == null) {
			return null;
		}
		Properties properties = new FastProperties();
		try (FileInputStream inStream = new FileInputStream(cachedPropertiesFile); BufferedInputStream in = new BufferedInputStream(inStream)) {
			properties.load(in);
		} catch (IOException ignore) {
			// An unreadable file leaves the entry invalid, and isExpiredFile treats it as expired.
			return null;
		}
		return properties;
	}
	
	private static void applyProperties(CachedFile cachedFile, Properties properties) {
		MultiMap headers = cachedFile.getHeaders();
		for(String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key);
			if(LAST_MODIFIED_KEY.equals(key)) {
				// A non-numeric value throws NumberFormatException to the caller.
				cachedFile.setLoadTime(Long.parseLong(value));
				headers.replace("Last-Modified", formatHttpDate(cachedFile.getLoadTime()));
			} else if(EXPIRATION_KEY.equals(key)) {
				cachedFile.setExpiryTime(Long.parseLong(value));
			} else if(CONTENT_TYPE_KEY.equals(key)) {
				cachedFile.setContentType(value);
			} else if(STATUS_CODE_KEY.equals(key)) {
				cachedFile.setStatus(Integer.parseInt(value));
			} else if(key.startsWith(HEADER_KEY_PREFIX)) {
				// For example, "headerETag" is restored as ETag. Repeated names are appended, not
				// replaced.
				key = key.substring(HEADER_KEY_PREFIX.length());
				if(headers.contains(key)) {
					// resolve multiple headers
					headers.add(key, value);
				} else {
					headers.replace(key, value);
				}
			}
		}
	}
	
	/**
	 * Checks whether a cached response passes the validation rules:
	 * <ul>
	 * <li>{@link HeaderRule}
	 * <li>{@link ResponseCacheRule}
	 * <li>{@link ConditionalRule}
	 * <li>{@link CacheControlRule}
	 * </ul>
	 *
	 * @param state - contains all the state of the current request
	 * @param policy - the cachePolicy to be evaluate
	 * @return true if passes all the validation rules
	 */
	public boolean passesLookupRules(ProcessState state, CachePolicy policy) {
		return applyRules(state, policy, VALIDATION_RULES);
	}
	
	private boolean applyRules(ProcessState state, CachePolicy policy, List<CacheRule> rules) {
		// False when the policy is disabled, the key is empty, or the rule list is empty.
		boolean ret = false;
		// if policy not enabled return false
		if(policy.isEnabled()) {
			String cacheKey = cacheKeyOf(state);
			if(!StringUtils.isEmpty(cacheKey)) {
				// The supplier looks up lazily, so rules that never ask for the entry avoid disk,
				// NFS or Redis access.
				ThrowingSupplier<CachedFile, Exception> cacheSupplier = () -> lookup(state, policy, cacheKey);
				for(CacheRule rule : rules) {
					ret = rule.isCacheable(state, policy, cacheSupplier);
					// Rules run in list order and the first failure stops evaluation, so the order
					// matters.
					if(!ret) {
						break;
					}
				}
			}
		}
		return ret;
	}
	

	/**
	 * Removes the entries of the policy that have no remaining time and deletes
	 * expired files from the policy's directory.
	 *
	 * @param policy - the cachePolicy to be evaluated.
	 */
	public void purgeExpired(CachePolicy policy) {
		PolicyEntryGroup policyGroup = getPolicyGroup(policy);
		policyGroup.purgeExpired(policy);
	}
	

	/**
	 * Removes a cache entry from redis and from the disk. When NFS is used and no
	 * state is given, a pending fill is registered for the entry during the removal.
	 *
	 * @param state - contains all the state of the current request, or null
	 * @param policy - the cachePolicy to be evaluated
	 * @param cachedFile the cached file to be removed.
	 * @param ignoreExpiration true to delete the files even when they have not expired, as a purge does
	 */
	private void removeEntry(ProcessState state, CachePolicy policy, CachedFile cachedFile, boolean ignoreExpiration) {
		String cacheKey = cachedFile.getPath();
		if(logger.isFineEnabled()) {
			logger.fine(
				"CACHE_POLICY_REMOVING_ENTRY",
				new Object[]{cacheKey, new Date(cachedFile.getExpiryTime())}
			);
		}
		if(policy.isUseNfs() && isNfsUp(policy)) {
			// Without a state, as on eviction or purge, a temporary state registers a pending
			// fill. This keeps the delete from overlapping a concurrent fill of the same key. The
			// lock file is removed afterwards.
			if(state == null) {
				ProcessState tempState = new ProcessState();
				try {
					PendingFill currentPendingFill = registerPendingFill(tempState, policy, cacheKey);
					if(currentPendingFill != null) {
						awaitPendingFill(currentPendingFill);
					}
					deleteEntryFromStores(policy, cacheKey, ignoreExpiration);
				} finally {
					releasePendingFill(tempState);
					deleteFile(lockFile(policy, cacheKey));
				}
			} else {
				deleteEntryFromStores(policy, cacheKey, ignoreExpiration);
			}
		} else {
			deleteEntryFromStores(policy, cacheKey, ignoreExpiration);
		}
	}
	
	/**
	 * Redis is deleted unconditionally. The files go only once expired, unless ignoreExpiration is
	 * set.
	 */
	void deleteEntryFromStores(CachePolicy policy, String cacheKey, boolean ignoreExpiration) {
		// delete from redis
		if(policy.isUseRedis()) {
			String redisPolicy = policy.getRedisPolicy();
			if(isRedisEnabled(redisPolicy)) {
				try {
					UnifiedJedis redisClient = redisClient(policy);
					if(redisClient != null) {
						redisClient.del(redisKey(cacheKey, policy));
					}
				} catch(Throwable e) {
					logger.warning("CACHE_POLICY_REDIS_FAILURE", new String[]{redisPolicy, policy.getDisplayString()}, e);
				}
			}
		}
		// delete from storage
		deleteFilesIfExpired(
			propertiesFile(policy, cacheKey),
			requestFile(policy, cacheKey),
			ignoreExpiration
		);
	}

	static void deleteFilesIfExpired(
		File propertiesFile,
		File requestFile,
		boolean ignoreExpiration
	) {
		// Expiry is judged from the properties file, and both files are always deleted together.
		if(ignoreExpiration || isExpiredFile(propertiesFile)) {
			deleteFile(propertiesFile);
			deleteFile(requestFile);
		}
	}


	private static void deleteFile(File toDelete) {
		if (toDelete.exists()) {
			toDelete.delete();
		}
	}

	public static boolean isExpiredFile(File propertiesFile) {
		Properties properties = loadProperties(propertiesFile);
		if(properties == null) {
			// unreadable properties file
			return true;
		}
		long expiration;
		Object expr = properties.get(EXPIRATION_KEY);
		try {
			// A missing key gives parseLong(null), which throws NumberFormatException, so it
			// counts as expired.
			expiration = Long.parseLong((String)expr);
		} catch(NumberFormatException e) {
			return true;
		}
		// Reaching the exact expiration millisecond counts as expired.
		return System.currentTimeMillis() >= expiration;
	}
	
	private boolean isRedisEnabled(String policyName) {
		RedisPolicy redisPolicy = DatabaseManager.getInstance().getRedisPolicy(policyName);
		if(redisPolicy == null) {
			// policy not found
			return false;
		}
		return redisPolicy.isEnabled();
	}
	
	/**
	 * Releases an acquired lock and logs locking errors.
	 *
	 * @param cacheKey - the cacheKey for the lock file.
	 * @param lock - a FileLock acquired by a previous process.
	 * @param policyName - policy currently being processed.
	 */
	private void releaseLock(String cacheKey, FileLock lock, String policyName) {
		try {
			// The lock is released before the channel is closed, which also closes the file.
			lock.release();
			lock.channel().close();
		} catch(IOException e) {
			logger.warning("CACHE_ENGINE_FAIL_TO_RELEASE_FILE_LOCK", new String[]{cacheKey, policyName}, e);
		}
	}
	
	/**
	 * Parses an HTTP date string.
	 *
	 * @param dataString the HTTP date string
	 * @return the time in milliseconds, or the current time if the string cannot be parsed
	 */
	public static long parseHttpDate(String dataString) {
		long time;
		synchronized(HTTP_DATE_FORMAT) {
			try {
				time = HTTP_DATE_FORMAT.parse(dataString).getTime();
			} catch(ParseException e) {
				// An unparseable date becomes the current time, not an error.
				time = System.currentTimeMillis();
			}
		}
		return time;
	}
	
	/**
	 * Selects gzip or deflate encoding for the response if compression is enabled for the policy,
	 * the response is larger than the compression threshold and the client accepts the encoding.
	 * No headers are set by this method.
	 *
	 * @param state    The ProcessState associated with the current process.
	 * @param request  The HttpServletRequest to check.
	 * @param policy The cache policy to use.
	 * @param length The size in bytes of the response before being compressed.
	 */
	public static final void applyCompression(
		ProcessState state,
		HttpServletRequest request,
		CachePolicy policy,
		long length
	) {
		if(policy.isCompressionEnabled() && request != null) {
			String acceptEncoding = request.getHeader("Accept-Encoding");
			// Strictly larger, so a length equal to the threshold is not compressed. gzip is
			// preferred over deflate.
			if(length > policy.getCompressionThreshold() && !StringUtils.isEmpty(acceptEncoding)) { // check if the response is larger than the compressionThreshold
				String encoding = acceptEncoding.toLowerCase();
				if(encoding.contains("gzip")) {
					state.setSessionId("gzip");
				} else if(encoding.contains("deflate")) {
					state.setSessionId("deflate");
				}
			}
		}
	}
	
	/**
	 * Returns the statistics for this cache.
	 *
	 * @return the stats.
	 */
	public CacheStats getStats() {
		// A copy, so callers get a snapshot unaffected by later counts.
		return stats.clone();
	}

	private File policyDirectory(CachePolicy policy) {
		// The same policy's files live in different places depending on NFS state: the NFS mount
		// point while up, or cacheDir/referenceName otherwise.
		if(policy.isUseNfs() && isNfsUp(policy)) {
			return NfsMounter.getMountPoint(policy);
		} else {
			return new File(cacheDir, policy.getReferenceName());
		}
	}
	
	/**
	 * Releases the pending fill held by a state, releases its file lock if any,
	 * and notifies the processes waiting for it.
	 *
	 * @param state - the current ProcessState
	 */
	public void releasePendingFill(ProcessState state) {
		if(state.hasState(ProcessStateKey.CACHE_ENGINE_KEY)) {
			// The key is removed from the state before anything else, so a second call for the
			// same state does nothing.
			Object value = state.removeState(ProcessStateKey.CACHE_ENGINE_KEY);
			if(value instanceof PendingFill) {
				PendingFill pendingFill = (PendingFill)value;
				try {
					String policyName = pendingFill.getReferenceName();
					// cleanup from memory
					Map<String, PendingFill> pendingFills = pendingFillsByName(policyName);
					synchronized(pendingFills) {
						// The fill is removed from the map before waiters are woken, so a woken
						// request that registers again creates a new fill.
						pendingFills.remove(pendingFill.getKey());
					}
					// release file lock if needed
					FileLock lock = pendingFill.getLock();
					if(lock != null) {
						releaseLock(pendingFill.getKey(), lock, policyName);
					}
				} finally {
					// mark as not pending and notify waiting processes
					synchronized(pendingFill) {
						pendingFill.setPending(false);
						pendingFill.notifyAll();
					}
				}
			}
		}
	}

	public void removeStaleEntry(CachePolicy policy, String key) {
		CachedFile res = null;
		try {
			// A null state reaches removeEntry, which then registers its own temporary pending
			// fill on NFS.
			res = lookup(null, policy, key);
		} catch(Exception e) {
			logger.warning("CACHE_ENGINE_DELETE", key, e);
		}
		if(res != null) {
			removeFromGroup(policy, key);
			if(res.isValid()) {
				removeEntry(null, policy, res, false);
			}
			// 0 is the code for cleaning from a stale-entry removal.
			cleanCacheEntry(policy, key, 0);
		}
	}
	
	private void removeFromGroup(CachePolicy policy, String cacheKey) {
		PolicyEntryGroup group = getPolicyGroup(policy);
		group.keys().remove(cacheKey);
		group.removeEntry(cacheKey);
	}
	
	/**
	 * Resets the counters of the CacheStats object.
	 */
	public void resetStats() {
		stats.reset();
	}
	
	/**
	 * Returns whether the NFS share of the specified policy is marked as available.
	 *
	 * @return true if the policy's NFS share is marked up, false otherwise.
	 */
	public final boolean isNfsUp(CachePolicy policy) {
		String policyRef = policy.getReferenceName();
		synchronized(nfsStates) {
			// A policy with no recorded state counts as down. NFS is unused until markNfsUp is
			// called.
			return nfsStates.containsKey(policyRef) && nfsStates.get(policyRef).isAvailable();
		}
	}
	
	/**
	 * Marks the NFS share of the policy as down. If the exception is considered an NFS
	 * failure and no retry is running for the policy, a retry task is scheduled and the
	 * NFS share is unmounted.
	 *
	 * @param policy The cachePolicy being processed.
	 * @param exception the error being thrown.
	 */
	public void handleNfsError(CachePolicy policy, Exception exception) {
		if(policy.isUseNfs()) {
			// NFS is marked down first, so policyDirectory and lookup switch to local storage
			// immediately, whatever kind of error this is.
			getInstance().markNfsDown(policy, null);
			String policyName = policy.getReferenceName();
			boolean markDown = false;
			synchronized(failingPolicies) {
				// Only NFS failures schedule a retry, and only one retry task runs per policy
				// while it is in failingPolicies.
				if(!failingPolicies.contains(policyName) && isNfsFailure(exception)) {
					markDown = true;
					failingPolicies.add(policyName);
					
					// start up timer task and add to fail list
					NfsRetryTask task = new NfsRetryTask(policy.getReferenceName());
					// The first check runs after 30 seconds, then 30 seconds after each check
					// finishes.
					ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(
						task,
						30,
						30,
						TimeUnit.SECONDS
					);
					task.setFuture(future);
				}
			}
			if(markDown) {
				try {
					GatewayManager.getInstance().unmountNfs(policy, false);
				} catch(ManagerException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	/**
	 * Determines whether an exception is to be considered an nfs failure. Timeout and
	 * file not found exceptions always are; other IO exceptions only if their message
	 * comes from mount.nfs and does not say the share is already mounted.
	 *
	 * @param t Throwable object to check.
	 * @return true if the specified exception is to be considered an nfs failure, false otherwise.
	 */
	private boolean isNfsFailure(Throwable t) {
		if(t instanceof TimeoutException || t instanceof FileNotFoundException) {
			return true;
		} else if(t instanceof IOException) {
			String msg = t.getMessage();
			return msg != null && msg.contains("mount.nfs: ") && !msg.contains("already mounted");
		}
		return false;
	}
	
	/**
	 * Checks whether the NFS server of the policy is available again. If so, the policy is
	 * removed from the failing policies, marked up and the retry task is cancelled. The task
	 * is also cancelled if the policy no longer uses NFS or is already up.
	 *
	 * @param future The ScheduledFuture timer task.
	 * @param policyName the policy being processed.
	 */
	private void retryNfs(ScheduledFuture<?> future, String policyName) {
		CachePolicy policy = GatewayManager.getInstance().getCachePolicy(policyName);
		// Stops retrying if the policy is gone, disabled, no longer uses NFS, or is already marked
		// up.
		if(!(policy != null && policy.isEnabled() && policy.isUseNfs() && !isNfsUp(policy))) {
			future.cancel(true);
			synchronized(failingPolicies) {
				failingPolicies.remove(policyName);
			}
		} else if(!checkNfsServer(policy)) {
			synchronized(failingPolicies) {
				failingPolicies.remove(policyName);
			}
			markNfsUp(policy);
			future.cancel(true);
		}
	}

	public void markNfsUp(CachePolicy policy) {
		if(!policy.isUseNfs()) {
			return; // cannot be up/down if it's not being used
		}
		NfsState prevState;
		synchronized(nfsStates) {
			String policyName = policy.getReferenceName();
			prevState = nfsStates.put(policyName, new NfsState(Boolean.TRUE));
		}
		// Logged only on the change to up.
		if(!(prevState != null && prevState.isAvailable()) && logger.isFineEnabled()) {
			String url = policy.getNfsServer();
			logger.fine("CACHE_ENGINE_MARKING_UP", new String[]{GlobalVariables.resolveVariables(url), policy.getDisplayString()});
		}
	}
	
	public void markNfsDown(CachePolicy policy, Exception e) {
		if(!policy.isUseNfs()) {
			return; // cannot be up/down if it's not being used
		}
		NfsState prevState;
		synchronized(nfsStates) {
			String policyName = policy.getReferenceName();
			prevState = nfsStates.put(policyName, new NfsState(Boolean.FALSE));
		}
		// Logged only on the change from up, or unknown, to down.
		if(prevState == null || prevState.isAvailable()) {
			// logged only when the state changes
			String url = policy.getNfsServer();
			logger.warning("CACHE_ENGINE_MARKING_DOWN", new Object[]{GlobalVariables.resolveVariables(url), policy.getDisplayString()}, e);
		}
	}
	
	/**
	 * <p>Checks whether the NFS server of the policy is accessible by mounting it (if not marked up)
	 * and performing a test lookup.</p>
	 *
	 * @param policy The cachePolicy being used.
	 * @return true if the specified server is still down, false if it is ok.
	 */
	public boolean checkNfsServer(CachePolicy policy) {
		String url = policy.getNfsServer();
		url = GlobalVariables.resolveVariables(url);
		if(logger.isFineEnabled()) {
			logger.fine("CACHE_ENGINE_TESTING_NFS_SERVER", new String[]{url, policy.getDisplayString()});
		}
		Exception exception = null;
		boolean down;
		try {
			if(!isNfsUp(policy)) {
				GatewayManager.getInstance().mountNfs(policy);
			}
			// This is a probe lookup with a fixed key. checkNfsService=true makes a timeout
			// propagate instead of falling back to local disk.
			lookupWithTimeout(null, policy, "key", true);
			down = false;
		} catch(ManagerException e) {
			// A ManagerException from mounting is judged by its cause, not by itself.
			down = isNfsFailure(e.getCause());
			exception = e;
		} catch(IOException | LowMemoryException e) {
			down = isNfsFailure(e);
			exception = e;
		}
		if(exception != null) {
			if(down) {
				logger.warning("CACHE_ENGINE_NFS_SERVER_DOWN", url, exception);
				// if the server is still marked up, mark it down
				if(isNfsUp(policy)) {
					handleNfsError(policy, exception);
				}
			} else {
				logger.warning("CACHE_ENGINE_UP_CHECK_ERROR", url, exception);
			}
		}
		return down;
	}
	
	public void closeExecutors() {
		ResourceCloser.close(scheduler);
		ResourceCloser.close(executor);
	}
	
	public static void deleteStaleFiles(File dir) {
		Predicate<Path> isPropertiesFile = ResponseCache::isPropertiesFile;
		Predicate<Path> isExpired = path -> isExpiredFile(path.toFile());
		// Closing the stream releases the directory handle. An I/O error, such as a missing
		// directory, is ignored.
		try (Stream<Path> propertyPaths = Files.list(dir.toPath()).filter(isPropertiesFile.and(isExpired))) {
			propertyPaths.forEach(propertyPath -> {
				File propertiesFile = propertyPath.toFile();
				File requestFile = requestFileOf(propertiesFile);
				// The stream already filtered to expired files, so the check is skipped.
				deleteFilesIfExpired(propertiesFile, requestFile, true);
			});
		} catch(IOException ignored) {}
	}

	private static File requestFileOf(File originalFile) {
		return new File(originalFile.getParentFile(), FileUtils2.changeExtension(originalFile, REQUEST_EXTENSION));
	}

	static boolean isPropertiesFile(Path filePath) {
		return filePath.toString().endsWith(PROPERTIES_EXTENSION);
	}

	/**
	 * Statistics of a cachePolicy and of its entries.
	 *
	 * @see com.ralreza.server.gateway.CachePolicy
	 * @see CachedFile
	 */
	public static final class PolicyEntryGroup {
		private final Map<String, CacheEntryStatistics> entries;
		private final CacheStatistics statistics;
		private final NavigableSet<String> keys;
		private final CachePolicy policy;

		/**
		 * Constructs a new instance and associates it with the cachePolicy specified.
		 *
		 * @param cachePolicy the cachePolicy associated with this group.
		 */
		private PolicyEntryGroup(CachePolicy cachePolicy) {
			this.entries = new HashMap<>();
			// A concurrent set, so keys() can be iterated while other threads add keys.
			this.keys = new ConcurrentSkipListSet<>();
			this.statistics = new CacheStatistics();
			this.policy = cachePolicy;
			statistics.setName(cachePolicy.getReferenceName());
		}
		
		/**
		 * Records and increments access counters.
		 */
		private void recordAccess(String cacheKey, String taskList) {
			statistics.recordAccess();
			entryFor(cacheKey, taskList).recordAccess();
		}
		
		/**
		 * Records and increments hit or miss counters.
		 *
		 * @param hit true if the item was found in the cache.
		 */
		private void recordResult(boolean hit, String cacheKey, String taskList) {
			statistics.recordResult(hit);
			entryFor(cacheKey, taskList).recordResult(hit);
		}
		
		private CacheEntryStatistics entryFor(String cacheKey, String taskList) {
			CacheEntryStatistics entry;
			synchronized(entries) {
				entry = entries.get(cacheKey);
				if(entry == null) {
					entry = new CacheEntryStatistics();
					entry.setPolicyName(policy.getReferenceName());
					entry.setPolicy(policy);
					entry.setTaskList(taskList);
					entry.setKey(cacheKey);
					entries.put(cacheKey, entry);
					keys.add(cacheKey);
				}
			}
			return entry;
		}
		
		public NavigableSet<String> keys() {
			return keys;
		}
		
		public CacheEntryStatistics getEntry(String cacheKey) {
			synchronized(entries) {
				return entries.get(cacheKey);
			}
		}
		
		public void removeEntry(String cacheKey) {
			synchronized(entries) {
				entries.remove(cacheKey);
			}
		}
		
		public void purgeExpired(CachePolicy policy) {
			// remove expired entries
			List<Map.Entry<String, CacheEntryStatistics>> entrySet;
			synchronized(entries) {
				// Copied under the lock so removeStaleEntry can change entries during the loop.
				entrySet = new ArrayList<>(entries.entrySet());
			}
			ResponseCache responseCache = getInstance();
			entrySet.forEach((entry) -> {
				CacheEntryStatistics stats = entry.getValue();
				// Zero or negative remaining seconds counts as stale.
				if(stats.getRemainingSeconds() < 1) {
					responseCache.removeStaleEntry(policy, entry.getKey());
				}
			});

			deleteStaleFiles(responseCache.policyDirectory(policy));
		}
	}
	
	
	/**
	 * Marks one key being filled. pending is read and written under this object's monitor, and
	 * waiters use wait/notifyAll on it.
	 */
	private static class PendingFill {

		private final CachePolicy policy;
		private final String key;
		private boolean pending;
		private FileLock lock;

		public PendingFill(CachePolicy policy, String key) {
			this.policy = policy;
			this.key = key;
			this.pending = true;
		}
		
		public String getReferenceName() {
			return policy.getReferenceName();
		}
		
		public String getKey() {
			return key;
		}

		public boolean isPending() {
			return pending;
		}

		public void setPending(boolean pending) {
			this.pending = pending;
		}

		public FileLock getLock() {
			return lock;
		}

		public void setLock(FileLock lock) {
			this.lock = lock;
		}
	}
	
	/**
	 * Immutable, so a status change replaces the object in nfsStates.
	 */
	private static final class NfsState {

		private final boolean available;

		public NfsState(boolean available) {
			this.available = available;
		}

		public boolean isAvailable() {
			return available;
		}

	}
	
	/**
	 * Task which deletes the files of a directory that were created before the task.
	 */
	private static class ExpiredFileCleaner implements Runnable {
		private final Path directory;
		private final long startTime;

		public ExpiredFileCleaner(Path directory) {
			this.startTime = System.currentTimeMillis();
			this.directory = directory;
		}

		@Override
		public void run() {
			FileUtils2.deleteMatching(directory, path -> {
				// Only files created before this task was constructed are deleted. Files from
				// fills written after submission survive.
				long creationTime = ((FileTime)Files.getAttribute(path, "creationTime")).toMillis();
				return creationTime < startTime;
			});
		}
	}
	
	private static final class NfsRetryTask implements Runnable {
		private final String policyName;
		private ScheduledFuture<?> future;

		/**
		 * The future is set right after scheduling. The first run comes 30 seconds later, so run()
		 * normally sees it set.
		 */
		public NfsRetryTask(String policyName) {
			this.policyName = policyName;
		}

		public void setFuture(ScheduledFuture<?> future) {
			this.future = future;
		}

		@Override
		public void run() {
			getInstance().retryNfs(future, policyName);
		}
	}
	
	/**
	 * The in-memory cache of one policy. Evicting an entry also removes its Redis and disk copies.
	 */
	public class PolicyCache extends ExpiringCache<String, CachedFile> {
		private final CachePolicy policy;

		public PolicyCache(CachePolicy policy) {
			super("cache", 1L);
			this.policy = policy;
			// The timeout is cut to whole seconds and cast to int.
			setExpirationSeconds((int)policy.getTimeUnit().toSeconds(policy.getCacheTimeout()));
		}
		
		@Override
		protected void evictEntry(ExpiringCache.CacheEntry<String, CachedFile> entry) {
			super.evictEntry(entry);
			// Disk and Redis removal runs on the scheduler thread, not on the evicting thread.
			// After closeExecutors no task is scheduled.
			if(!scheduler.isShutdown()) {
				scheduler.schedule(() -> removeEntry(null, policy, entry.getValue(), false), 0, TimeUnit.SECONDS);
			}
		}
		
		@Override
		protected void onEntryRemoved(ExpiringCache.CacheEntry<String, CachedFile> entry) {
			super.onEntryRemoved(entry);
		}
		
		@Override
		protected void evictExpired() {
			super.evictExpired();
			File directory = getInstance().policyDirectory(policy);
			deleteStaleFiles(directory);
		}
	}
	
	public void cleanAllPolicies() {
		for(CachePolicy policy : GatewayManager.getInstance().getCachePolicies()) {
			cleanPolicy(policy);
		}
	}
	
	public void cleanPolicy(CachePolicy policy) {
		TimedCache<String, CachedFile> policyCache = policyCache(policy);
		synchronized(policyCache) {
			// Memory is cleared under the lock, but files are deleted asynchronously by age.
			policyCache.clear();
		}
		File policyDir = policyDirectory(policy);
		if(policyDir.exists()) {
			if(!executor.isShutdown()) {
				executor.submit(new ExpiredFileCleaner(policyDir.toPath()));
			}
		}
	}
	
	public void cleanCacheDirectory() {
		if(cacheDir != null) {
			if(!executor.isShutdown()) {
				executor.submit(new ExpiredFileCleaner(cacheDir.toPath()));
			}
		}
	}
	
	public void clearAll() {
		// Clears only statistics groups; the caches and files are left as they are.
		policyGroups.clear();
	}
	
	/**
	 * Executes a cache purge on a given policy.
	 *
	 * @param referenceName - The cache key, or the key prefix in STARTS_WITH mode.
	 * @param policy - The actual cache policy, used for looking up information on the entity.
	 * @param purgeMode - The purgeMode indicates how the cache should handle the list of items being cleaned out.
	 * 					EXACT_MATCH = Only the entry with the given key is purged.
	 *                  STARTS_WITH = All in-memory entries whose key starts with the given prefix are purged.
	 * @param state - the current process state
	 * @throws ProcessException if an error occurs during purging.
	 */
	public void purge(
		String referenceName,
		CachePolicy policy,
		Cache.PurgeMode purgeMode,
		ProcessState state
	) throws ProcessException {
		String taskList = taskListOf(state);
		// There is no default branch, so other modes purge nothing.
		switch (purgeMode) {
			case EXACT_MATCH:
				CachedFile res = null;
				try {
					res = lookup(null, policy, referenceName);
				} catch (Exception e) {
					throw new ProcessException(
						ResourceBundleWrapper.LOGGING.getString(
							"CACHE_POLICY_FAILED_TO_PURGED",
							new Object[]{referenceName, policy.getDisplayString()}
						), e);
				} finally {
					// The read is recorded even when the lookup fails.
					recordRead(policy, referenceName, taskList);
				}
				if (res != null && res.isValid()) {
					PolicyCache exactCache = policyCache(policy);
					synchronized(exactCache) {
						exactCache.remove(referenceName);
					}
					removeEntry(null, policy, res, true);
				}
				break;
			case STARTS_WITH:
				PolicyCache policyCache = policyCache(policy);
				synchronized(policyCache) {
					for(String key : policyCache.keys()) {
						if(key.startsWith(referenceName)) {
							CachedFile resource = policyCache.remove(key);
							if(resource != null && resource.isValid()) {
								removeEntry(null, policy, resource, true);
							}

							recordRead(policy, referenceName, taskList);
						}
					}
				}
				break;
		}
	}
	
	/**
	 * Records and increments hit (cache hit) or miss (cache miss) counters.
	 *
	 * @param hit true if the item was found in the cache.
	 */
	private void recordWrite(String cacheKey, boolean hit, CachePolicy policy, String taskList) {
		stats.recordWrite(hit);
		PolicyEntryGroup group = getPolicyGroup(policy);
		group.recordResult(hit, cacheKey, taskList);
	}
	
	/**
	 * Records and increments access counters.
	 */
	private void recordRead(CachePolicy policy, String cacheKey, String taskList) {
		stats.recordRead();
		PolicyEntryGroup group = getPolicyGroup(policy);
		group.recordAccess(cacheKey, taskList);
	}
}
