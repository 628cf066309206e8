/*
 * Holds a group's agent names in an array that is copied on every read, write and clone, so no
 * caller or copy shares it with the group.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.AbstractManagedObject;

/**
 * A named group of managed machines (agents) that configuration is published to together; it
 * holds the reference names of their {@link ManagedMachinePolicy} objects. {@link GdmManager}
 * keeps the groups.
 */
public class AgentGroup extends AbstractManagedObject
{
    private String[] _agents = new String[0];

    /**
     * @return the reference names of the managed machines of the group.
     */
    public String[] getAgents()
    {
        return _agents.clone();
    }

    public void setAgents(String[] agents)
    {
        // Null is stored as an empty array, so getAgents never returns null.
        _agents = agents == null ? new String[0] : agents.clone();
    }

    @Override
    public AgentGroup clone()
    {
        AgentGroup copy = (AgentGroup) super.clone();
        copy._agents = _agents.clone();
        return copy;
    }
}
