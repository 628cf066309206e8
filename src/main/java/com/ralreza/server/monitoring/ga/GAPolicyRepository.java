package com.ralreza.server.monitoring.ga;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;
import com.ralreza.server.monitoring.MonitoringManager;

/**
 * Store for {@link GAPolicy} objects, backed by the {@link MonitoringManager}.
 */
public class GAPolicyRepository implements ManagedObjectStore<GAPolicy>
{

   /**
    * Get {@link GAPolicy}.
    */
   @Override
   public final GAPolicy get(final String policyName)
   {
      // Returns null when no policy has this name; savePolicy relies on that null to tell a new
      // policy from an existing one.
      return MonitoringManager.getInstance().getGAPolicy(policyName);
   }

   /**
    * Get policy names for GA.
    */
   @Override
   public final String[] getNames()
   {
      return MonitoringManager.getInstance().getGAPolicyNames();
   }

   /**
    * Get policies for GA.
    */
   @Override
   public final GAPolicy[] getAll()
   {
      return MonitoringManager.getInstance().getGAPolicies();
   }

   /**
    * Remove the {@link GAPolicy}.
    */
   @Override
   public final void remove(final String policyName) throws ManagerException, DependencyException
   {
      MonitoringManager.getInstance().removeGAPolicy(policyName);
   }

   /**
    * Add or Modify the GA Policy.
    */
   @Override
   public final void save(final GAPolicy policy) throws ManagerException
   {

      MonitoringManager instance = MonitoringManager.getInstance();
      // A null lookup by reference name means the policy is new and is added. Otherwise it goes to
      // modifyGAPolicy, so a second save of the same name does not add it again.
      if (instance.getGAPolicy(policy.getReferenceName()) == null)
      {
         instance.addGAPolicy(policy);
      }
      else
      {
         instance.modifyGAPolicy(policy);
      }
   }

}
