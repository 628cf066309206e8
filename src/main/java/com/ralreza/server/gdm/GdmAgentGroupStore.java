/*
 * Implements ManagedObjectStore for agent groups, with every operation delegating to the
 * GdmManager singleton. get, getNames and getAll read from the manager, remove forwards the name,
 * and save chooses between adding and modifying.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;

/**
 * Store for agent groups held by the GdmManager.
 *
 */
public final class GdmAgentGroupStore implements
  ManagedObjectStore<AgentGroup> {
  /**
   * {@inheritDoc}
   */
  @Override
  public final AgentGroup get(final String name) {
    return GdmManager.getInstance().getAgentGroup(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void save(final AgentGroup group) throws ManagerException {
    GdmManager manager = GdmManager.getInstance();

    // Looks the group up by its reference name. A missing group is added and an existing one is
    // modified, so save both creates and updates.
    if (manager.getAgentGroup(group.getReferenceName()) == null) {
      manager.addAgentGroup(group);
    } else {
      manager.modifyAgentGroup(group);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void remove(final String name) throws ManagerException, DependencyException {
    GdmManager.getInstance().removeAgentGroup(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String[] getNames() {
    return GdmManager.getInstance().getAgentGroupNames();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final AgentGroup[] getAll() {
    return GdmManager.getInstance().getAgentGroups();
  }

}
