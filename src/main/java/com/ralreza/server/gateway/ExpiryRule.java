/*
 * Refuses caching when a response is already expired on arrival, by comparing its first Expires
 * value with its first Date value. The check runs only if the policy lists Expires and the
 * response has both headers; otherwise caching is allowed.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.MultiMap;
import com.ralreza.util.function.ThrowingSupplier;

import java.util.Set;

/**
 * A cache rule used for determining if a cached object has expired ('Expires' and 'Date' headers are checked)
 */
public class ExpiryRule
    implements CacheRule
{

    @Override
    public boolean isCacheable(ProcessState request, CachePolicy policy, ThrowingSupplier<CachedFile, Exception> supplier)
    {
        boolean toReturn = true;
        Set<String> headers = policy.getHeaders();
        MultiMap responseHeaders = request.getResponseHeaders();
        if (headers.contains("Expires") && responseHeaders != null && responseHeaders.contains("Expires") && responseHeaders.contains("Date"))
        {
            String expiryString = (String) responseHeaders.getValues("Date").get(0);
            long responseDate = ResponseCache.parseHttpDate(expiryString);
            expiryString = (String) responseHeaders.getValues("Expires").get(0);
            long expiration = ResponseCache.parseHttpDate(expiryString);
            // Equal times count as expired: when Date and Expires give the same instant, the
            // result is false.
            toReturn = expiration > responseDate;
        }
        return toReturn;
    }
}
