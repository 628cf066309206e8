package com.ralreza.server.gateway;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.function.ThrowingSupplier;

/**
 * One condition that a request or response must meet before {@link ResponseCache} serves it from,
 * or stores it in, the cache of a policy.
 */
public interface CacheRule
{
    /**
     * @param request the state of the current request
     * @param policy the cache policy being applied
     * @param supplier looks up the cached entry of the request on demand, so rules that do not
     *                 need it cause no disk, NFS or Redis access
     * @return true if the rule allows caching
     */
    boolean isCacheable(ProcessState request, CachePolicy policy, ThrowingSupplier<CachedFile, Exception> supplier);
}
