/*
 * Exposes WAF value types held by the WafManager singleton through the generic ManagedObjectStore
 * interface, in the same way as the policy accessor. Every call delegates to
 * WafManager.getInstance(), so this class holds no state and sees whatever the manager holds at
 * call time.
 */
package com.ralreza.server.waf;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class WafValueTypeAccessor implements ManagedObjectStore<WafValueType>
{
/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#findByName(java.lang.String)
 */
@Override
public final WafValueType get(String name) {
	return WafManager.getInstance().getWafValueType(name);
}

/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#save(java.lang.Object)
 */
@Override
public final void save(WafValueType wvt) throws ManagerException {
	WafManager wmgr = WafManager.getInstance();

	// does the WVT exist?
	WafValueType existing = wmgr.getWafValueType(wvt.getReferenceName());
	// Save is keyed on getReferenceName(): a null lookup adds the value type as new, otherwise it
	// goes to modifyWafValueType.
	if (null == existing) {
		wmgr.addWafValueType(wvt);
	} else {
		wmgr.modifyWafValueType(wvt);
	}
}

/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#delete(java.lang.String)
 */
@Override
public final void remove(String name) throws ManagerException, DependencyException {
	// Any ManagerException or DependencyException thrown by the manager propagates unchanged to
	// the caller.
	WafManager.getInstance().removeWafValueType(name);
}

/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#listNames()
 */
@Override
public final String[] getNames() {
	return WafManager.getInstance().getWafValueTypeNames();
}

/* (non-Javadoc)
 * @see com.ralreza.server.gdm.ManagedObjectStore#listAll()
 */
@Override
public final WafValueType[] getAll() {
	return WafManager.getInstance().getWafValueTypes();
}

}
