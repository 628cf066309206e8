/*
 * Exposes database policies as a managed object store. Every lookup, save, removal and listing
 * call goes to the DatabaseManager singleton, and the store keeps no state of its own.
 */
package com.ralreza.server.database;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Handles database policy CRUD operations via the central DatabaseManager singleton.
 *
 */

public final class DatabasePolicyStore
  implements ManagedObjectStore<DatabasePolicy>
{
  
  /**
   * Default constructor.
   */
  
  public DatabasePolicyStore() {}
  
  @Override
  public final DatabasePolicy get(final String policyName) {
    return DatabaseManager.getInstance().getDatabasePolicy(policyName);
  }
  
  @Override
  public final void save(final DatabasePolicy policy)
    throws ManagerException
  {
    final DatabaseManager mgr = DatabaseManager.getInstance();
    // A null lookup by the policy's reference name means the policy is new and is added; otherwise
    // it replaces the existing one. The policy itself must not be null, because its reference name
    // is read first.
    if (mgr.getDatabasePolicy(policy.getReferenceName()) == null) {
      mgr.addDatabasePolicy(policy);
    } else {
      mgr.modifyDatabasePolicy(policy);
    }
  }
  
  @Override
  public final void remove(final String policyName)
    throws ManagerException, DependencyException {
    DatabaseManager.getInstance().removeDatabasePolicy(policyName);
  }
  
  @Override
  public final String[] getNames() {
    return DatabaseManager.getInstance().getDatabasePolicyNames();
  }
  
  @Override
  public final DatabasePolicy[] getAll() {
    return DatabaseManager.getInstance().getDatabasePolicies();
  }
  
}
