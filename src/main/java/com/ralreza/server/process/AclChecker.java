/*
 * Holds the aggregation filter flags and excluded project names and answers ACL checks. All fields
 * are set once in the constructor.
 */
package com.ralreza.server.process;

/**
 * Decides which ACL policies let the caller see a port or operation when a WSDL is built. This
 * base checker has no user to check, so every ACL policy allows; it carries the filter settings of
 * an aggregation (whether proxy and proxied ports are included, and the projects left out).
 */
public class AclChecker
{
    private final boolean _proxyInclude;
    private final boolean _proxiedInclude;
    private final String[] _excludedProjects;

    public AclChecker(boolean proxyInclude, boolean proxiedInclude, String[] excludedProjects)
    {
        _proxyInclude = proxyInclude;
        _proxiedInclude = proxiedInclude;
        // A null list becomes empty, and the array is cloned so later changes to the caller's
        // array do not reach the checker.
        _excludedProjects = excludedProjects == null ? new String[0] : excludedProjects.clone();
    }

    public boolean isProxyInclude()
    {
        return _proxyInclude;
    }

    public boolean isProxiedInclude()
    {
        return _proxiedInclude;
    }

    public String[] getExcludedProjects()
    {
        // Returns a copy, so callers cannot change the stored list.
        return _excludedProjects.clone();
    }

    /**
     * @param aclPolicyName the ACL policy of a port or operation, or null or empty for none
     * @return true if the caller may see what the policy protects
     */
    public boolean isAllowed(String aclPolicyName)
    {
        // The policy name is not looked at; this class allows every policy, and none.
        return true;
    }
}
