/*
 * Decides whether a response may be cached by reading its Cache-Control header values, but only
 * when the policy lists Cache-Control among the headers it checks.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.MultiMap;
import com.ralreza.util.function.ThrowingSupplier;

import java.util.List;
import java.util.Set;

/**
 * Points out if the 'Cache-Control' response header allows caching
 */
public class CacheControlRule
    implements CacheRule
{
    /**
     * The name of the cache-control header.
     */
    public static final String CACHE_CONTROL = "Cache-Control";

    @Override
    public boolean isCacheable(ProcessState request, CachePolicy policy, ThrowingSupplier<CachedFile, Exception> supplier)
    {
        // Caching is allowed by default, so true comes back when the policy does not list the
        // header, the response has no such header, or no value matches a directive below.
        boolean toReturn = true;
        Set<String> headers = policy.getHeaders();
        MultiMap responseHeaders = request.getResponseHeaders();
        if (headers.contains(CACHE_CONTROL) && responseHeaders != null && responseHeaders.contains(CACHE_CONTROL))
        {
            List<String> cacheValues = responseHeaders.getValues(CACHE_CONTROL);
            for (String value : cacheValues)
            {
                String lowerCasedValue = value.toLowerCase();
                // The first value that is "public" or a blocking directive decides the result; for
                // values ["public", "no-store"] the loop stops at "public" and the result stays
                // true.
                if ("public".equals(lowerCasedValue))
                {
                    break;
                }
                else if (value.startsWith("no-cache") || "no-store".equals(lowerCasedValue) || value.startsWith("must-revalidate") || "private".equals(lowerCasedValue))
                {
                    toReturn = false;
                    break;
                }
            }
        }
        return toReturn;
    }
}
