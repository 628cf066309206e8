/*
 * Adapts the FilterManager singleton to the ManagedObjectStore interface for regex filter
 * policies, forwarding each lookup, listing and removal to the manager instance fetched on every
 * call.
 */
package com.ralreza.server.filter;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class RegexFilterPolicyRegistry implements ManagedObjectStore<RegexFilterPolicy>
{
    @Override
    public final RegexFilterPolicy get(final String name)
    {
        return FilterManager.getInstance().getRegexFilterPolicy(name);
    }

    @Override
    public final void save(final RegexFilterPolicy policy) throws ManagerException
    {
        final FilterManager manager = FilterManager.getInstance();
        // Save is an upsert keyed on the policy's reference name: a name the manager does not yet
        // know is added, and a known one is modified.
        if (manager.getRegexFilterPolicy(policy.getReferenceName()) == null)
        {
            manager.addRegexFilterPolicy(policy);
        }
        else
        {
            manager.modifyRegexFilterPolicy(policy);
        }
    }

    @Override
    public final void remove(final String name) throws ManagerException, DependencyException
    {
        FilterManager.getInstance().removeRegexFilterPolicy(name);
    }

    @Override
    public final String[] getNames()
    {
        return FilterManager.getInstance().getRegexFilterPolicyNames();
    }

    @Override
    public final RegexFilterPolicy[] getAll()
    {
        return FilterManager.getInstance().getRegexFilterPolicies();
    }
}
