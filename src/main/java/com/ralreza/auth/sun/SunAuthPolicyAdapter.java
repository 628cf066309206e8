/*
 * Bridges SunAuthPolicy objects to the generic managed-object store contract by delegating every
 * operation to the SunAuthManager singleton, so callers persist policies without calling the
 * manager directly.
 */
package com.ralreza.auth.sun;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Adapter for connecting {@code SunAuthPolicy} objects to {@code SunAuthManager} methods.
 */
public final class SunAuthPolicyAdapter implements ManagedObjectStore<SunAuthPolicy> {

  public SunAuthPolicy get(String name) {
    return SunAuthManager.getInstance().getSunAuthPolicy(name);
  }

  public void save(SunAuthPolicy object) throws ManagerException {
    final SunAuthManager mgr = SunAuthManager.getInstance();
    // Save is an upsert keyed on reference name: a lookup returning null routes to
    // addSunAuthPolicy, and any existing policy routes to modifySunAuthPolicy.
    SunAuthPolicy policy = mgr.getSunAuthPolicy(object.getReferenceName());
    if (policy == null) {
      mgr.addSunAuthPolicy(object);
    } else {
      mgr.modifySunAuthPolicy(object);
    }
  }

  public void remove(String name) throws ManagerException, DependencyException {
    SunAuthManager.getInstance().removeSunAuthPolicy(name);
  }

  public String[] getNames() {
    return SunAuthManager.getInstance().getSunAuthPolicyNames();
  }

  public SunAuthPolicy[] getAll() {
    return SunAuthManager.getInstance().getSunAuthPolicies();
  }

}
