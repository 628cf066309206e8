/*
 * Binds the generic policy list page to proxy policies, read through a new ProxyPolicyManager. It
 * has no policy page of the base type. Instead, the "new" control goes to ProxyPolicyScreen
 * through an overridden handler. After rendering, the page loads the fs/master script module.
 */
package com.ralreza.web.tapestry.pages.gateway;

import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.ProxyPolicy;
import com.ralreza.server.listener.ProxyPolicyManager;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.AbstractPoliciesPage;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.OnEvent;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

/**
 * List page for proxy policies; a policy is created and edited on the ProxyPolicyScreen page.
 * Per-row updates and clearing do nothing here.
 */
public class ProxyPolicies extends AbstractPoliciesPage<ProxyPolicy> {

	@Environmental
	private JavaScriptSupport javaScriptSupport;

	@Override
	public void updateManagedObject(ProxyPolicy managedObject, Action selectedAction) {}

	@Override
	public ManagedObjectStore<ProxyPolicy> getAdapter() {
		// A new manager is built on each call and acts as the store.
		return new ProxyPolicyManager();
	}

	@Override
	public Class<ProxyPolicy> getClassType() {
		return ProxyPolicy.class;
	}

	/**
	 * @return null: the edit page of a proxy policy is not a policy page of this base.
	 */
	@Override
	public AbstractPolicyPage<ProxyPolicy> getPolicyPage() {
		return null;
	}

	@Override
	@OnEvent(value = "selected", component = "new")
	protected Object onSelectedFromNew() {
		// Returning a page class makes Tapestry redirect to ProxyPolicyScreen instead of using the
		// null policy page.
		return ProxyPolicyScreen.class;
	}

	@Override
	public void clear(String source) {}

	@AfterRender
	void addJavaScript() {
		// Calls the default export of fs/master with the arguments "master" and "selected", run in
		// the browser after the page loads.
		javaScriptSupport.require("fs/master").with("master", "selected");
	}
}
