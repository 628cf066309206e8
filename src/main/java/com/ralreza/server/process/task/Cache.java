/*
 * Task that purges cached responses. At execution it looks up the named cache policy through the
 * gateway manager, resolves global variables in its key, and asks the response cache to purge by
 * that key in the chosen mode, passing the process state along. A policy name that matches nothing
 * fails the request with a localized error naming it. Policy, key and mode all appear among the
 * display parameters, the mode by its constant name.
 */
package com.ralreza.server.process.task;

import static com.ralreza.util.resources.ResourceBundleWrapper.LOGGING;

import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.annotation.TaskIcon;
import com.ralreza.annotation.TaskLink;
import com.ralreza.server.GlobalVariables;
import com.ralreza.server.listener.ProcessState;
import com.ralreza.server.gateway.CachePolicy;
import com.ralreza.server.gateway.GatewayManager;
import com.ralreza.server.gateway.ResponseCache;
import com.ralreza.server.process.DataFunnel;
import com.ralreza.server.process.ProcessException;
import com.ralreza.util.StringUtils;

import java.util.Map;

/**
 * Processing task that purges entries from the response cache of a cache policy: the entry with
 * the given key, or every entry whose key starts with it.
 */
@TaskLink(url = Cache.LINK_URL)
@ObjectType(displayKey = "TL_TYPE")
@TaskIcon(file = "tasks/cache.png")
public final class Cache extends AbstractTask {
	/** The custom link URL specific to this Task type. */
	public static final String LINK_URL = "/showTaskCache.do?taskListReferenceName=%s&index=%s"; //$NON-NLS-1$

	/**
	 * How the key of the task selects the entries to purge.
	 */
	public enum PurgeMode {
		/** Only the entry with the given key. */
		EXACT_MATCH,
		/** All entries whose key starts with the given prefix. */
		STARTS_WITH
	}

	private String _cachePolicy = "";
	private String _key = "";
	/**
	 * Defaults to EXACT_MATCH, and setPurgeMode maps null back to it, so getPurgeMode never
	 * returns null and the name() call in the display map cannot fail.
	 */
	private PurgeMode _purgeMode = PurgeMode.EXACT_MATCH;

	@DependsOn(type = CachePolicy.class)
	public String getCachePolicy() {
		return _cachePolicy;
	}

	public void setCachePolicy(final String cachePolicy) {
		_cachePolicy = StringUtils.nullToEmpty(cachePolicy);
	}

	/**
	 * @return the cache key, or key prefix, of the entries to purge; global variables are resolved
	 */
	public String getKey() {
		return _key;
	}

	public void setKey(final String key) {
		_key = StringUtils.nullToEmpty(key);
	}

	public PurgeMode getPurgeMode() {
		return _purgeMode;
	}

	public void setPurgeMode(final PurgeMode purgeMode) {
		_purgeMode = purgeMode == null ? PurgeMode.EXACT_MATCH : purgeMode;
	}

	@Override
	public Map<String, String> getDisplayParameterMap() {
		final Map<String, String> map = super.getDisplayParameterMap();
		map.put(LOGGING.getString("TASK_CACHE_POLICY"), getCachePolicy()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_CACHE_KEY"), getKey()); //$NON-NLS-1$
		map.put(LOGGING.getString("TASK_CACHE_PURGE_MODE"), getPurgeMode().name()); //$NON-NLS-1$
		return map;
	}

	/**
	 * Purges the selected entries; a cache policy that no longer exists is an error.
	 */
	@Override
	public void execute(final DataFunnel funnel, final ProcessState state) throws ProcessException {
		// Looked up by name on every execution, so a policy deleted or renamed after the task was
		// configured fails the request here.
		final CachePolicy policy = GatewayManager.getInstance().getCachePolicy(getCachePolicy());
		if (policy == null) {
			throw new ProcessException(LOGGING.getString("TASK_CACHE_POLICY_NOT_FOUND", getCachePolicy())); //$NON-NLS-1$
		}
		// Resolved only after the policy check passes; the key is handed on as resolved, even if
		// empty.
		final String key = GlobalVariables.resolveVariables(getKey());
		ResponseCache.getInstance().purge(key, policy, getPurgeMode(), state);
	}

	@Override
	public String getTaskName() {
		return LOGGING.getString("TL_TASK_CACHE"); //$NON-NLS-1$
	}

	@Override
	public boolean supportsStreaming() {
		return true;
	}

	@Override
	public Cache clone() {
		return (Cache) super.clone();
	}
}
