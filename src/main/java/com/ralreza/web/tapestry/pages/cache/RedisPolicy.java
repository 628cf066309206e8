/*
 * Edit page for a Redis policy's host and port. setupRender copies both into text properties for
 * the form. saveInternal checks them and, only when no errors are recorded, writes them to the
 * policy. Any refusal from the policy becomes a global error.
 */
package com.ralreza.web.tapestry.pages.cache;

import com.ralreza.server.ValidationException;
import com.ralreza.server.database.RedisPolicyStore;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import org.apache.tapestry5.annotations.Property;
import org.apache.tapestry5.annotations.SetupRender;

/**
 * Edit page for a Redis policy. Saving returns to the RedisPolicies list.
 */
public class RedisPolicy extends AbstractPolicyPage<com.ralreza.server.database.RedisPolicy> {

	@Property
	private String host;

	@Property
	private String port;

	@SetupRender
	void showFields() {
		host = getManagedObject().getHost();
		// The port is held as text so the field can carry any input; it is turned back into a
		// number only in saveInternal.
		port = Integer.toString(getManagedObject().getPort());
	}

	@Override
	public void test() {}

	@Override
	public void clear() {}

	@Override
	public com.ralreza.server.database.RedisPolicy createNewManagedObject() {
		return new com.ralreza.server.database.RedisPolicy();
	}

	@Override
	public ManagedObjectStore<com.ralreza.server.database.RedisPolicy> getAdapter() {
		return new RedisPolicyStore();
	}

	@Override
	public Object getSaveForward() {
		return RedisPolicies.class;
	}

	@Override
	public void saveInternal(com.ralreza.server.database.RedisPolicy policy) {
		validateHost(host);
		validatePort(port);
		// The policy is changed only when no errors are recorded; otherwise neither host nor port
		// is set.
		if (errorsIsEmpty()) {
			try {
				policy.setHost(host);
				policy.setPort(Integer.parseInt(port));
			} catch (ValidationException e) {
				// A refusal from either setter is filed as one global error. If the host setter
				// throws, the port setter is not reached.
				addCommonError("global", e.getMessage());
			}
		}
	}
}
