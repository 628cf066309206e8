/*
 * Adapts ReportingManager to the generic ManagedObjectStore interface and keeps no state of its
 * own: each call goes to the manager singleton. save chooses between adding and modifying by
 * checking whether a policy with the same reference name already exists, so one save call covers
 * both creating and updating a policy.
 */
package com.ralreza.server.reporting;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public final class ReportingPolicyStore
      implements ManagedObjectStore<ReportingPolicy>
{
   @Override
   public final ReportingPolicy get(String name)
   {

      return ReportingManager.getInstance().getReportingPolicy(name);
   }

   @Override
   public final void save(ReportingPolicy obj) throws ManagerException
   {
      ReportingManager rm = ReportingManager.getInstance();
      ReportingPolicy current = rm.getReportingPolicy(obj.getReferenceName());

      if (current == null)
      {
         rm.addReportingPolicy(obj);
      }
      else
      {
         rm.modifyReportingPolicy(obj);
      }
   }

   @Override
   public final void remove(String name) throws ManagerException, DependencyException
   {
      ReportingManager rm = ReportingManager.getInstance();
      // Exceptions from the manager, including DependencyException, propagate unchanged to the
      // caller.
      rm.removeReportingPolicy(name);
   }

   @Override
   public final String[] getNames()
   {
      return ReportingManager.getInstance().getReportingPolicyNames();
   }

   @Override
   public final ReportingPolicy[] getAll()
   {

      return ReportingManager.getInstance().getReportingPolicies();
   }
}
