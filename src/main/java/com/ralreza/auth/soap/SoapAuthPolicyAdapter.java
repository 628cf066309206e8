/*
 * Exposes the SOAP authentication policy store to the generic managed-object layer by forwarding
 * each lookup, save, removal and listing to the SoapAuthManager singleton, whose getDependencies
 * registers this adapter for SoapAuthPolicy.
 */
package com.ralreza.auth.soap;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Adapter for connecting {@code SoapAuthPolicy} objects to {@code SoapAuthManager} methods.
 */
public class SoapAuthPolicyAdapter implements ManagedObjectStore<SoapAuthPolicy> {

  @Override
  public final SoapAuthPolicy get(String name) {
    return SoapAuthManager.getInstance().getSoapAuthPolicy(name);
  }

  @Override
  public final void save(SoapAuthPolicy object) throws ManagerException {
    final SoapAuthManager mgr = SoapAuthManager.getInstance();
    // Save is an upsert keyed on reference name: no stored policy means add, which also creates
    // the WS-Trust group; otherwise modify, which evicts the cached policy and fires a MODIFY
    // event.
    SoapAuthPolicy policy = mgr.getSoapAuthPolicy(object.getReferenceName());
    if (policy == null) {
      mgr.addSoapAuthPolicy(object);
    } else {
      mgr.modifySoapAuthPolicy(object);
    }
  }

  @Override
  public final void remove(String name) throws ManagerException, DependencyException {
    SoapAuthManager.getInstance().removeSoapAuthPolicy(name);
  }

  @Override
  public final String[] getNames() {
    return SoapAuthManager.getInstance().getSoapAuthPolicyNames();
  }

  @Override
  public final SoapAuthPolicy[] getAll() {
    return SoapAuthManager.getInstance().getSoapAuthPolicies();
  }

}
