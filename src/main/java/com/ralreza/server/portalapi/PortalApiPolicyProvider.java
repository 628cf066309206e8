/*
 * ManagedObjectStore that forwards every operation to the PortalApiManager singleton. save acts as
 * an upsert keyed by the policy's reference name, and the other methods are plain lookups or
 * removals. It holds no state of its own, so each call fetches the manager anew.
 */
package com.ralreza.server.portalapi;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public final class PortalApiPolicyProvider implements
                                           ManagedObjectStore<PortalApiPolicy> {

   @Override
   public void save(PortalApiPolicy object) throws ManagerException {
      PortalApiManager mgr = PortalApiManager.getInstance();

      // Chooses between add and modify by reference name: a policy named "x" is added if no "x"
      // exists, and otherwise replaces it.
      PortalApiPolicy existingObject = mgr.getPortalApiPolicy(object.getReferenceName());
      if (existingObject == null) {
         mgr.addPortalApiPolicy(object);
      } else {
         mgr.modifyPortalApiPolicy(object);
      }
   }

   @Override
   public void remove(String name) throws ManagerException, DependencyException {
      PortalApiManager mgr = PortalApiManager.getInstance();

      mgr.removePortalApiPolicy(name);
   }

   @Override
   public String[] getNames() {
      PortalApiManager mgr = PortalApiManager.getInstance();

      return mgr.getPortalApiPolicyNames();
   }

   @Override
   public PortalApiPolicy[] getAll() {
      PortalApiManager mgr = PortalApiManager.getInstance();

      return mgr.getPortalApiPolicies();
   }

   @Override
   public PortalApiPolicy get(String name) {
      PortalApiManager mgr = PortalApiManager.getInstance();

      return mgr.getPortalApiPolicy(name);
   }
}
