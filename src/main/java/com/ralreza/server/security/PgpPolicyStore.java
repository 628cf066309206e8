package com.ralreza.server.security;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Storage of PGP policies.
 * 
 */
public class PgpPolicyStore implements ManagedObjectStore<PgpPolicy>
{

   /**
    * Gets policy by name.
    */
   @Override
   public final PgpPolicy get(String name)
   {
      // Delegates to the shared SecurityPolicyManager instance; the store itself holds no state.
      return SecurityPolicyManager.getInstance().getPgpPolicy(name);
   }

   /**
    * Stores PGP policy. Creates or updates depending on whether such one already exists in the store.
    */
   @Override
   public final void save(PgpPolicy policy) throws ManagerException
   {
      SecurityPolicyManager spMgr = SecurityPolicyManager.getInstance();
      // Existence is decided by the policy's reference name: absent means add, present means
      // modify. The lookup and the write are separate calls on the manager.
      if (spMgr.getPgpPolicy(policy.getReferenceName()) == null)
         spMgr.addPgpPolicy(policy);
      else
         spMgr.modifyPgpPolicy(policy);
   }

   /**
    * Deletes policy of specified name
    */
   @Override
   public final void remove(String name) throws ManagerException, DependencyException
   {
      SecurityPolicyManager.getInstance().removePgpPolicy(name);
   }

   @Override
   public final String[] getNames()
   {
      return SecurityPolicyManager.getInstance().getPgpPolicyNames();
   }

   @Override
   public final PgpPolicy[] getAll()
   {
      return SecurityPolicyManager.getInstance().getPgpPolicies();
   }
}
