/*
 * Editor page for a host access-control policy, built on the generic policy page. It supplies the
 * store, a blank policy and the page to go to after saving. It also converts the policy's host set
 * to and from the string array the form edits. saveInternal reports an empty host set as a
 * required-field error, and gathers every entry that is neither a host name nor an address into
 * one error.
 */
package com.ralreza.web.tapestry.pages.acl.host;

import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.listener.HostAclPolicy;
import com.ralreza.server.listener.HostAclPolicyStore;
import com.ralreza.util.AddressValidator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.tapestry.base.AbstractPolicyPage;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class HostPolicy extends AbstractPolicyPage<HostAclPolicy> {

	/** The policy's hosts as the page's tag field edits them. */
	public String[] getHosts() {
		// Copies the set into a new array in the set's iteration order, so changes to the array do
		// not reach the policy.
		return getManagedObject().getHosts().toArray(new String[0]);
	}

	public void setHosts(String[] hosts) {
		// LinkedHashSet keeps the entered order and drops duplicates, so ["a", "b", "a"] becomes
		// {a, b}; hosts must not be null.
		getManagedObject().setHosts(new LinkedHashSet<>(Arrays.asList(hosts)));
	}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#test()
	 */
	@Override
	public void test() {}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#clear()
	 */
	@Override
	public void clear() {}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#createNewManagedObject()
	 */
	@Override
	public HostAclPolicy createNewManagedObject() {
		return new HostAclPolicy();
	}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#getAdapter()
	 */
	@Override
	public ManagedObjectStore<HostAclPolicy> getAdapter() {
		return new HostAclPolicyStore();
	}
	
	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#getSaveForward()
	 */
	@Override
	public Object getSaveForward() {
		return HostPolicies.class;
	}

	/* (non-Javadoc)
	 * @see com.ralreza.web.tapestry.base.AbstractPolicyPage#saveInternal
	 */
	@Override
	public void saveInternal(HostAclPolicy object) {
		Set<String> hosts = object.getHosts();
		
		// An empty set gets only the required error and skips the per-host check.
		if (hosts.isEmpty())
			this.addError("hosts", "common.error.required");
		else {
			// validate host names and IP
			Set<String> invalids = new HashSet<>();
			for (String h: hosts) {
				if (!AddressValidator.isHostOrAddress(h))
					invalids.add(h);
			}
			
			if (!invalids.isEmpty())
				this.addError("hosts", "acl.host.invalid", StringUtils.join(invalids));
		}
	}
}
