/*
 * Binds the generic policy list page to Redis policies. It reads them through a new
 * RedisPolicyStore and edits them on the injected RedisPolicy page. The server type is fully
 * qualified because the page class RedisPolicy in this package shares its simple name.
 */
package com.ralreza.web.tapestry.pages.cache;

import com.ralreza.server.database.RedisPolicyStore;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.AbstractPoliciesPage;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import org.apache.tapestry5.annotations.InjectPage;

/**
 * List page for Redis policies (/webadmin/cache/redisPolicies). Per-row updates and clearing do
 * nothing here.
 */
public class RedisPolicies extends AbstractPoliciesPage<com.ralreza.server.database.RedisPolicy> {

	@InjectPage
	private RedisPolicy policyPage;

	@Override
	public void updateManagedObject(com.ralreza.server.database.RedisPolicy managedObject, Action selectedAction) {}

	@Override
	public ManagedObjectStore<com.ralreza.server.database.RedisPolicy> getAdapter() {
		// A new store is made on every call; the page keeps none.
		return new RedisPolicyStore();
	}

	@Override
	public Class<com.ralreza.server.database.RedisPolicy> getClassType() {
		return com.ralreza.server.database.RedisPolicy.class;
	}

	@Override
	public AbstractPolicyPage<com.ralreza.server.database.RedisPolicy> getPolicyPage() {
		// Hands the base page its edit page, which opens a chosen or new policy.
		return policyPage;
	}

	@Override
	public void clear(String source) {}
}
