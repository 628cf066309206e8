/*
 * Lets a response be cached only for GET and HEAD requests and, once a status exists, only for a
 * 200 response. The supplier is never called, so this rule triggers no cache lookup.
 */
package com.ralreza.server.gateway;

import com.ralreza.server.listener.ProcessState;
import com.ralreza.util.function.ThrowingSupplier;

/**
 * Points out if the request is one whose response may be cached at all: only GET and HEAD
 * requests, and, once a response is present, only a 200 (OK) response.
 */
public class ConditionalRule
    implements CacheRule
{
    @Override
    public boolean isCacheable(ProcessState request, CachePolicy policy, ThrowingSupplier<CachedFile, Exception> supplier)
    {
        String method = request.getHttpMethod();
        // equalsIgnoreCase lets "get" or "Head" pass, and a null method is not rejected here, so
        // the status check alone decides that case.
        if (method != null && !"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method))
        {
            return false;
        }
        int statusCode = request.getStatusCode();
        // A status of 0 or below is taken as no response yet, so the check passes during the
        // request phase; a 304 response fails.
        return statusCode <= 0 || statusCode == 200;
    }
}
