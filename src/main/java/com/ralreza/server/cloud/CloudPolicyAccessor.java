/*
 * Adapts the generic managed-object store interface to the CloudManager singleton, so each call
 * fetches the instance and forwards to its matching cloud policy method.
 */
package com.ralreza.server.cloud;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class CloudPolicyAccessor implements ManagedObjectStore<CloudPolicy>
{
  @Override
  public final CloudPolicy get(String name)
  {
    return CloudManager.getInstance().getCloudPolicy(name);
  }

  @Override
  public final void save(CloudPolicy policy) throws ManagerException
  {
    CloudManager manager = CloudManager.getInstance();
    // Works as an upsert by reference name: a policy not yet stored is added, an existing one is
    // modified.
    if (manager.getCloudPolicy(policy.getReferenceName()) == null)
    {
      manager.addCloudPolicy(policy);
    }
    else
    {
      manager.modifyCloudPolicy(policy);
    }
  }

  @Override
  public final void remove(String name)
       throws ManagerException, DependencyException
  {
    // Removing an unknown name does nothing, because removeCloudPolicy checks for it first.
    CloudManager.getInstance().removeCloudPolicy(name);
  }

  @Override
  public final String[] getNames()
  {
    return CloudManager.getInstance().getCloudPolicyNames();
  }

  @Override
  public final CloudPolicy[] getAll()
  {
    return CloudManager.getInstance().getCloudPolicies();
  }
}
