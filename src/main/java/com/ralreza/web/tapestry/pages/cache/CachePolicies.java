/*
 * Binds the generic policy list page to the server's cache policies. It reads them through a new
 * CachePolicyService and opens the CachePolicy edit page injected into policyPage. The server type
 * is written fully qualified because the page class CachePolicy in this package shares its simple
 * name.
 */
package com.ralreza.web.tapestry.pages.cache;

import com.ralreza.server.gateway.CachePolicyService;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.AbstractPoliciesPage;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import org.apache.tapestry5.annotations.InjectPage;

/**
 * List page for cache policies (/webadmin/cache/cachePolicies). Per-row updates and clearing do
 * nothing here.
 */
public class CachePolicies extends AbstractPoliciesPage<com.ralreza.server.gateway.CachePolicy> {

	@InjectPage
	private CachePolicy policyPage;

	@Override
	public void updateManagedObject(com.ralreza.server.gateway.CachePolicy managedObject, Action selectedAction) {}

	@Override
	public ManagedObjectStore<com.ralreza.server.gateway.CachePolicy> getAdapter() {
		// A fresh service is created on each call and serves as the store.
		return new CachePolicyService();
	}

	@Override
	public Class<com.ralreza.server.gateway.CachePolicy> getClassType() {
		return com.ralreza.server.gateway.CachePolicy.class;
	}

	@Override
	public AbstractPolicyPage<com.ralreza.server.gateway.CachePolicy> getPolicyPage() {
		// This is the injected edit page, so the base page can hand it the policy to open.
		return policyPage;
	}

	@Override
	public void clear(String source) {}
}
