/*
 * Exposes the policies held by SNMPManager as a ManagedObjectStore, delegating every lookup and
 * save to the SNMPManager singleton.
 */
package com.ralreza.server.snmp;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * A store for SNMP policies. Deletes do nothing.
 */
public class SnmpPolicyManager implements ManagedObjectStore<SNMPPolicy> {

	@Override
	public final SNMPPolicy get(String snmpName) {
		SNMPManager snmpMgr = SNMPManager.getInstance();
		return snmpMgr.getSNMPPolicy(snmpName);
	}

	@Override
	public final void save(SNMPPolicy policy) throws ManagerException {
		
		try {
			SNMPManager snmpMgr = SNMPManager.getInstance();
			// Whether the reference name already exists decides between add and modify. A new name
			// is added; a known name is passed to modifySNMPPolicy. A ManagerException from either
			// call reaches the caller.
			if (snmpMgr.getSNMPPolicy(policy.getReferenceName()) == null) {
				snmpMgr.addSNMPPolicy(policy);
			} else {
				snmpMgr.modifySNMPPolicy(policy);
			}
		} catch (ManagerException mge) {
			throw mge;
		}
		
	}

	@Override
	public final void remove(String snmpName) throws ManagerException, DependencyException {
		// do nothing
	}

	@Override
	public final String[] getNames() {
		return SNMPManager.getInstance().getPolicyNames();
	}

	@Override
	public final SNMPPolicy[] getAll() {
		return SNMPManager.getInstance().getSNMPPolicies();
	}	

}
