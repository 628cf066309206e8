/*
 * Adapts CustomAuthManager to the ManagedObjectStore interface so that custom auth policies can be
 * looked up, saved, removed and listed by name. Every method fetches the manager singleton and
 * delegates to it, and the store keeps no state of its own.
 */
package com.ralreza.auth.custom;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Manages GDM access to custom auth policies.
 */
public class CustomAuthPolicyStore
        implements ManagedObjectStore<CustomAuthPolicy> {

  /**
   * {@inheritDoc}
   *
   * @see ManagedObjectStore#getObject(String)
   */
  @Override
  public final CustomAuthPolicy get(String name) {
    return CustomAuthManager.getInstance().getCustomAuthPolicy(name);
  }

  /**
   * {@inheritDoc}
   *
   * @see ManagedObjectStore#storeObject
   */
  @Override
  public final void save(CustomAuthPolicy cap)
          throws ManagerException {
    CustomAuthManager cam = CustomAuthManager.getInstance();
    // Whether a policy with the same reference name already exists decides between adding and
    // modifying, so save serves both new and changed policies; the lookup and the write are
    // separate calls to the manager.
    CustomAuthPolicy old = cam.getCustomAuthPolicy(cap.getReferenceName());
    if (old == null) {
      cam.addCustomAuthPolicy(cap);
    } else {
      cam.modifyCustomAuthPolicy(cap);
    }
  }

  /**
   * {@inheritDoc}
   *
   * @see ManagedObjectStore#removeObject(String)
   */
  @Override
  public final void remove(String name)
          throws ManagerException, DependencyException {
    CustomAuthManager.getInstance().removeCustomAuthPolicy(name);
  }

  /**
   * {@inheritDoc}
   *
   * @see ManagedObjectStore#getObjectNames()
   */
  @Override
  public final String[] getNames() {
    return CustomAuthManager.getInstance().getCustomAuthPolicyNames();
  }

  /**
   * {@inheritDoc}
   *
   * @see ManagedObjectStore#getObjects()
   */
  @Override
  public final CustomAuthPolicy[] getAll() {
    return CustomAuthManager.getInstance().getCustomAuthPolicies();
  }

}
