/*
 * Adapts the generic ManagedObjectStore interface to the Redis policy methods of the
 * DatabaseManager singleton. Every call looks the manager up again and delegates, and the store
 * keeps no state of its own. Only save has logic of its own: it looks the policy up first to
 * choose between adding and modifying. Manager exceptions pass through unchanged.
 */
package com.ralreza.server.database;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * ManagedObjectStore of the Redis policies, kept by {@link DatabaseManager}.
 */
public final class RedisPolicyStore implements ManagedObjectStore<RedisPolicy>
{
    @Override
    public final RedisPolicy get(String policyName)
    {
        return DatabaseManager.getInstance().getRedisPolicy(policyName);
    }

    @Override
    public final void save(RedisPolicy policy) throws ManagerException
    {
        DatabaseManager manager = DatabaseManager.getInstance();
        // Keyed by reference name: an unknown name is added, a known one modified.
        if (manager.getRedisPolicy(policy.getReferenceName()) == null)
        {
            manager.addRedisPolicy(policy);
        }
        else
        {
            manager.modifyRedisPolicy(policy);
        }
    }

    @Override
    public final void remove(String policyName) throws ManagerException, DependencyException
    {
        DatabaseManager.getInstance().removeRedisPolicy(policyName);
    }

    @Override
    public final String[] getNames()
    {
        return DatabaseManager.getInstance().getRedisPolicyNames();
    }

    @Override
    public final RedisPolicy[] getAll()
    {
        return DatabaseManager.getInstance().getRedisPolicies();
    }
}
