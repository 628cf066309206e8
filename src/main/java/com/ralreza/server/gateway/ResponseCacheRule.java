/*
 * Allows caching only if a supplier is given and it yields a valid cached file that has not
 * expired. Unlike the rules that ignore the supplier, this one calls it and so does the lookup.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.function.ThrowingSupplier;

/**
 * Points out if the cache holds a usable response for the request: the entry must be found,
 * valid and not past its expiry time.
 */
public class ResponseCacheRule
    implements CacheRule
{
    @Override
    public boolean isCacheable(ProcessState request, CachePolicy policy, ThrowingSupplier<CachedFile, Exception> supplier)
    {
        if (supplier == null)
        {
            return false;
        }
        CachedFile cachedFile;
        try
        {
            cachedFile = supplier.get();
        }
        catch (Exception e)
        {
            // A failed lookup counts as not cacheable instead of passing the exception on.
            return false;
        }
        if (cachedFile == null || !cachedFile.isValid())
        {
            return false;
        }
        long expiryTime = cachedFile.getExpiryTime();
        // An expiry of 0 or below means the entry never expires. Any other expiry must be strictly
        // later than now, so an entry that expires in this very millisecond is refused.
        return expiryTime <= 0 || expiryTime > System.currentTimeMillis();
    }
}
