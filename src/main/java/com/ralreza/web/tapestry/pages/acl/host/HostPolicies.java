/*
 * Binds the generic policy list page to host ACL policies. The base page reads the policies
 * through a new HostAclPolicyStore from getAdapter and opens the injected HostPolicy page to edit
 * one. After each render the page loads the fs/master script module; per-row actions and clearing
 * are left empty.
 */
package com.ralreza.web.tapestry.pages.acl.host;

import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.HostAclPolicy;
import com.ralreza.server.listener.HostAclPolicyStore;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.AbstractPoliciesPage;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectPage;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

/**
 * List page for host ACL policies. Per-row updates and clearing do nothing here.
 */
public class HostPolicies extends AbstractPoliciesPage<HostAclPolicy> {

	@InjectPage
	private HostPolicy policyPage;

	@Environmental
	private JavaScriptSupport javaScriptSupport;

	@Override
	public void updateManagedObject(HostAclPolicy managedObject, Action selectedAction) {}

	@Override
	public ManagedObjectStore<HostAclPolicy> getAdapter() {
		// A new store is built on every call, so no store instance is kept between requests.
		return new HostAclPolicyStore();
	}

	@Override
	public Class<HostAclPolicy> getClassType() {
		return HostAclPolicy.class;
	}

	@Override
	public AbstractPolicyPage<HostAclPolicy> getPolicyPage() {
		return policyPage;
	}

	@Override
	public void clear(String source) {}

	@AfterRender
	void addJavaScript() {
		// Passes "master" and "selected" as the two arguments to the function the fs/master module
		// exports; Tapestry queues the call to run in the browser once the page loads.
		javaScriptSupport.require("fs/master").with("master", "selected");
	}
}
