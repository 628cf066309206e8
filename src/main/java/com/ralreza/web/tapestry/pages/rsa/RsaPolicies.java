/*
 * Lists RSA policies through the shared policies page. The store supplies the rows, and policyPage
 * opens a single policy. Row updates and clearing are left empty, and a script module is loaded
 * after render.
 */
package com.ralreza.web.tapestry.pages.rsa;

import com.ralreza.auth.rsa.RsaPolicyStore;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.web.Action;
import com.ralreza.web.tapestry.base.AbstractPoliciesPage;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import org.apache.tapestry5.annotations.AfterRender;
import org.apache.tapestry5.annotations.Environmental;
import org.apache.tapestry5.annotations.InjectPage;
import org.apache.tapestry5.services.javascript.JavaScriptSupport;

/**
 * List page for RSA policies. Per-row updates and clearing do nothing here.
 */
public class RsaPolicies extends AbstractPoliciesPage<com.ralreza.auth.rsa.RsaPolicy> {

	/**
	 * The page the base list opens to show one policy.
	 */
	@InjectPage
	private RsaPolicy policyPage;

	@Environmental
	private JavaScriptSupport javaScriptSupport;

	/**
	 * Left empty, so a row action changes nothing here.
	 */
	@Override
	public void updateManagedObject(com.ralreza.auth.rsa.RsaPolicy managedObject, Action selectedAction) {}

	@Override
	public ManagedObjectStore<com.ralreza.auth.rsa.RsaPolicy> getAdapter() {
		// A new store on every call.
		return new RsaPolicyStore();
	}

	@Override
	public Class<com.ralreza.auth.rsa.RsaPolicy> getClassType() {
		return com.ralreza.auth.rsa.RsaPolicy.class;
	}

	@Override
	public AbstractPolicyPage<com.ralreza.auth.rsa.RsaPolicy> getPolicyPage() {
		return policyPage;
	}

	/**
	 * Left empty, so clearing has no effect.
	 */
	@Override
	public void clear(String source) {}

	@AfterRender
	void addJavaScript() {
		// After render, loads the fs/master script module with two arguments.
		javaScriptSupport.require("fs/master").with("master", "selected");
	}
}
