/*
 * Exposes the RestAuthManager singleton through the ManagedObjectStore interface for
 * SentryAuthPolicy objects, delegating each operation to the manager.
 */
package com.ralreza.auth.rest;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class RestAuthPolicyStore implements ManagedObjectStore<SentryAuthPolicy> {

  @Override
  public final SentryAuthPolicy get(String referenceName) {
    Object policy = RestAuthManager.getInstance().getRestAuthPolicy(referenceName);
    // A stored object that is not a SentryAuthPolicy is returned as null, the same as an unknown
    // name.
    return policy instanceof SentryAuthPolicy ? (SentryAuthPolicy) policy : null;
  }

  @Override
  public final void save(SentryAuthPolicy fsAuthenticationPolicy) throws ManagerException {
    RestAuthManager restAuthManager = RestAuthManager.getInstance();
    // Save adds a name the manager does not know and modifies one it does.
    if (restAuthManager.getRestAuthPolicy(fsAuthenticationPolicy.getReferenceName()) == null) {
      restAuthManager.addRestAuthPolicy(fsAuthenticationPolicy);
    } else {
      restAuthManager.modifyRestAuthPolicy(fsAuthenticationPolicy);
    }
  }

  @Override
  public final void remove(String referenceName) throws ManagerException, DependencyException {
    RestAuthManager.getInstance().removeRestAuthPolicy(referenceName);
  }

  @Override
  public final String[] getNames() {
    return RestAuthManager.getInstance().getRestAuthPolicyNames();
  }

  @Override
  public final SentryAuthPolicy[] getAll() {
    return RestAuthManager.getInstance().getSentryAuthPolicies();
  }
}
