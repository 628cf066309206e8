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
  public final AgentGroup getAgentGroup2(final String name) {
    return GdmManager.getInstance().getAgentGroup(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final void saveAgentGroup(final AgentGroup group) throws ManagerException {
    GdmManager manager = GdmManager.getInstance();

    // Add or modify is chosen by whether a group with this reference name exists.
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
  public final void removeAgentGroup2(final String name) throws ManagerException, DependencyException {
    GdmManager.getInstance().removeAgentGroup(name);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final String[] getAgentGroupNames() {
    // Each call delegates to the current GdmManager instance; this store holds no state of its
    // own.
    return GdmManager.getInstance().getAgentGroupNames();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final AgentGroup[] getAgentGroups2() {
    return GdmManager.getInstance().getAgentGroups();
  }

}
