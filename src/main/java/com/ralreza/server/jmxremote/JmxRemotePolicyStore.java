package com.ralreza.server.jmxremote;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Adapts JmxRemoteManager to the ManagedObjectStore interface, so generic configuration code can
 * read and save JMX remote policies by reference name. save acts as an upsert: a policy with an
 * unknown reference name is added, and any other goes through modifyJmxRemotePolicy with its port
 * checks and restart. Removal does nothing.
 */
public class JmxRemotePolicyStore implements ManagedObjectStore<JmxRemotePolicy> {

  @Override
  public final JmxRemotePolicy get(String name) {
    JmxRemoteManager manager = JmxRemoteManager.getInstance();
    return manager.getJmxRemotePolicy(name);
  }

  @Override
  public final void save(JmxRemotePolicy o) throws ManagerException {
    JmxRemoteManager manager = JmxRemoteManager.getInstance();
    if (manager.getJmxRemotePolicy(o.getReferenceName()) == null) {
      manager.addJmxRemotePolicy(o);
    } else {
      manager.modifyJmxRemotePolicy(o);
    }
  }

  @Override
  public final void remove(String name) throws ManagerException, DependencyException {
    // this type does not support removing
  }

  @Override
  public final String[] getNames() {
    return JmxRemoteManager.getInstance().getJmxRemotePolicyNames();
  }

  @Override
  public final JmxRemotePolicy[] getAll() {
    return JmxRemoteManager.getInstance().getJmxRemotePolicies();
  }
}
