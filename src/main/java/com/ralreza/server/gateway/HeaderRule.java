package com.ralreza.server.gateway;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.function.ThrowingSupplier;
import com.ralreza.util.MultiMap;

import java.util.List;

/**
 * Points out if the request headers allow a cached response to be served: a client asking for a
 * fresh response ("Cache-Control: no-cache", "no-store" or "max-age=0", or "Pragma: no-cache") is
 * not served from the cache, when the policy honours Cache-Control.
 */
public class HeaderRule
    implements CacheRule
{
    @Override
    public boolean isCacheable(ProcessState request, CachePolicy policy, ThrowingSupplier<CachedFile, Exception> supplier)
    {
        MultiMap requestHeaders = request.getRequestHeaders();
        // Requests without headers, and policies that do not list Cache-Control, always pass.
        if (!policy.getHeaders().contains(CacheControlRule.CACHE_CONTROL) || requestHeaders == null)
        {
            return true;
        }
        if (requestHeaders.contains(CacheControlRule.CACHE_CONTROL))
        {
            List<String> values = requestHeaders.getValues(CacheControlRule.CACHE_CONTROL);
            for (String value : values)
            {
                // Lower-casing makes the tests case-insensitive, and contains matches anywhere in
                // the value, so "private, NO-CACHE" is refused.
                String lowerCasedValue = value.toLowerCase();
                if (lowerCasedValue.contains("no-cache") || lowerCasedValue.contains("no-store")
                    || ResponseCache.parseMaxAge(lowerCasedValue) == 0)
                {
                    return false;
                }
            }
        }
        if (requestHeaders.contains("Pragma"))
        {
            for (String value : requestHeaders.getValues("Pragma"))
            {
                if (value.toLowerCase().contains("no-cache"))
                {
                    return false;
                }
            }
        }
        return true;
    }
}
