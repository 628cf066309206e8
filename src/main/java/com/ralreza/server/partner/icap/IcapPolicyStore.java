/*
 * ManagedObjectStore view over the PartnerManager that holds at most one IcapPolicy, under
 * IcapPartner.getKeyName(); all state lives in the manager.
 */
package com.ralreza.server.partner.icap;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.partner.AbstractPartnerPolicy;
import com.ralreza.server.partner.PartnerManager;

/**
 * Exposes the single policy registered under IcapPartner.getKeyName().
 */
public class IcapPolicyStore implements ManagedObjectStore<IcapPolicy> {

   @Override
   public final IcapPolicy get(final String key) {
      AbstractPartnerPolicy policy = PartnerManager.getInstance().getPartnerPolicy(key);
      // A missing policy, or one of another type under the key, both read as null.
      return (policy instanceof IcapPolicy) ? (IcapPolicy) policy : null;
   }

   @Override
   public final void save(final IcapPolicy policy) throws ManagerException {
      PartnerManager mgr = PartnerManager.getInstance();
      // The reference name decides between add and modify, so a first save registers the policy
      // and later saves replace it.
      if (mgr.getPartnerPolicy(policy.getReferenceName()) == null) {
         mgr.addPartnerPolicy(policy);
      } else {
         mgr.modifyPartnerPolicy(policy);
      }
   }

   /**
    * The ICAP policy is never removed.
    */
   @Override
   public final void remove(final String name) throws ManagerException, DependencyException {
      // the ICAP policy is never removed
   }

   @Override
   public final String[] getNames() {
      // The list is empty until a policy is saved, and holds only the fixed key after that.
      return get(IcapPartner.getKeyName()) == null ? new String[0] : new String[] {IcapPartner.getKeyName()};
   }

   @Override
   public final IcapPolicy[] getAll() {
      IcapPolicy policy = get(IcapPartner.getKeyName());
      return policy == null ? new IcapPolicy[0] : new IcapPolicy[] {policy};
   }
}
