/*
 * Adapts the WafManager singleton to the generic ManagedObjectStore interface for WAF policies, so
 * generic store code can look up, list, save and remove policies by name. Each method calls
 * WafManager.getInstance() afresh and keeps no state of its own.
 */
package com.ralreza.server.waf;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class WafPolicyAccessor implements ManagedObjectStore<WafPolicy>
{
/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#findByName(java.lang.String)
 */
@Override
public final WafPolicy get(String name) {
	return WafManager.getInstance().getWafPolicy(name);
}

/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#save(java.lang.Object)
 */
@Override
public final void save(WafPolicy wp) throws ManagerException {
	WafManager wmgr = WafManager.getInstance();

	// does the WP exist?
	WafPolicy existing = wmgr.getWafPolicy(wp.getReferenceName());
	// A policy is matched by its reference name: no match adds it as new, while a match passes the
	// whole object to modifyWafPolicy.
	if (null == existing) {
		wmgr.addWafPolicy(wp);
	} else {
		wmgr.modifyWafPolicy(wp);
	}
}

/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#delete(java.lang.String)
 */
@Override
public final void remove(String name) throws ManagerException, DependencyException {
	// Exceptions thrown by the manager propagate unchanged to the caller.
	WafManager.getInstance().removeWafPolicy(name);
}

/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#listNames()
 */
@Override
public final String[] getNames() {
	return WafManager.getInstance().getWafPolicyNames();
}

/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#listAll()
 */
@Override
public final WafPolicy[] getAll() {
	return WafManager.getInstance().getWafPolicies();
}

}
