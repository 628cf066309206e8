/*
 * An immutable pair of a cache key and a policy name: both fields are final and set only by the
 * constructor, which checks neither value.
 */
package com.ralreza.server.gateway;

/**
 * Names the cached response that was served for a request: its cache key and the policy it
 * belongs to. It is kept in the process state under CACHED_RESPONSE.
 */
public final class CachedResponseKey
{
    private final String _key;
    private final String _policyName;

    public CachedResponseKey(String key, String policyName)
    {
        _key = key;
        _policyName = policyName;
    }

    public String getKey()
    {
        return _key;
    }

    public String getPolicyName()
    {
        return _policyName;
    }
}
