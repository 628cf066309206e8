/*
 * Edit page for a server cache policy. Tags and content types pass straight through to the policy.
 * The two numeric settings are buffered in page properties: setupRender fills them from the
 * policy, and saveInternal writes them back, turning each setter's ValidationException into an
 * error on its own field. The server type is written fully qualified because this page shares its
 * simple name.
 */
package com.ralreza.web.tapestry.pages.cache;

import com.ralreza.server.ValidationException;
import com.ralreza.server.database.RedisPolicyStore;
import com.ralreza.server.gateway.CachePolicyService;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

/**
 * Edit page for a cache policy (/webadmin/cache/CachePolicy/name). Saving returns to the
 * CachePolicies list.
 */
public class CachePolicy extends AbstractPolicyPage<com.ralreza.server.gateway.CachePolicy> {

	/**
	 * Buffered copies of the numeric settings, bound to the form, so a refused value can be
	 * reported against its field.
	 */
	@Property
	private long cacheTimeout;

	@Property
	private long compressionThreshold;

	@SetupRender
	void showFields() {
		cacheTimeout = getManagedObject().getCacheTimeout();
		compressionThreshold = getManagedObject().getCompressionThreshold();
	}

	/** The headers and content types as the page's tag fields edit them. */
	public String[] getHeaders() {
		// Converted to an array for the tag field, in whatever order the policy's collection
		// iterates.
		return getManagedObject().getHeaders().toArray(new String[0]);
	}

	public void setHeaders(String[] headers) {
		// A LinkedHashSet drops repeated entries and keeps the first-seen order: a, b, a is stored
		// as a, b.
		getManagedObject().setHeaders(new LinkedHashSet<>(Arrays.asList(headers)));
	}

	public String[] getContentTypes() {
		return getManagedObject().getContentTypes().toArray(new String[0]);
	}

	public void setContentTypes(String[] contentTypes) {
		getManagedObject().setContentTypes(new LinkedHashSet<>(Arrays.asList(contentTypes)));
	}

	public List<String> getRedisPolicyNames() {
		// Lists the names of the existing Redis policies for the page to offer, read from a new
		// store on every call.
		return Arrays.asList(new RedisPolicyStore().getNames());
	}

	@Override
	public void test() {}

	@Override
	public void clear() {}

	@Override
	public com.ralreza.server.gateway.CachePolicy createNewManagedObject() {
		return new com.ralreza.server.gateway.CachePolicy();
	}

	@Override
	public ManagedObjectStore<com.ralreza.server.gateway.CachePolicy> getAdapter() {
		return new CachePolicyService();
	}

	@Override
	public Object getSaveForward() {
		return CachePolicies.class;
	}

	@Override
	public void saveInternal(com.ralreza.server.gateway.CachePolicy policy) {
		// Each setter is tried on its own, so a refused timeout does not stop the threshold from
		// being set, and both errors can appear together.
		try {
			policy.setCacheTimeout(cacheTimeout);
		} catch (ValidationException e) {
			// The error is filed under the field's name, so it shows beside that field.
			addCommonError("cacheTimeout", e.getMessage());
		}
		try {
			policy.setCompressionThreshold(compressionThreshold);
		} catch (ValidationException e) {
			addCommonError("compressionThreshold", e.getMessage());
		}
	}
}
