/*
 * Adapts the device's single network interface policy to the generic managed object store. get and
 * getAll read the static policy held by NetworkInterfacePolicy, whatever name they are given.
 * getNames reports the one fixed storable name, and save hands the object to the static setter,
 * which can throw a NetworkChangeException.
 */
package com.ralreza.server.listener;

import com.ralreza.server.ManagerException;
import com.ralreza.server.events.NetworkChangeException;
import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Exposes the single network interface policy of the device; the name is ignored.
 */
public class NetworkInterfacePolicyStore implements ManagedObjectStore<NetworkInterfacePolicy>
{
    @Override
    public NetworkInterfacePolicy get(String name)
    {
        return NetworkInterfacePolicy.getNetworkInterfacePolicy();
    }

    /**
     * Stores and applies the policy; a network change that fails becomes a ManagerException.
     */
    @Override
    public void save(NetworkInterfacePolicy object) throws ManagerException
    {
        try
        {
            NetworkInterfacePolicy.setNetworkInterfacePolicy(object);
        }
        catch (NetworkChangeException e)
        {
            throw new ManagerException(e.getMessage(), e);
        }
    }

    /**
     * The device always has its network interface policy, so remove is a no-op.
     */
    @Override
    public void remove(String name)
    {
        // Nothing to delete
    }

    @Override
    public String[] getNames()
    {
        // There is always exactly one name, so a caller that lists names and then calls get for
        // each sees one entry.
        return new String[]{NetworkInterfacePolicy.STORABLE_NAME};
    }

    @Override
    public NetworkInterfacePolicy[] getAll()
    {
        return new NetworkInterfacePolicy[]{NetworkInterfacePolicy.getNetworkInterfacePolicy()};
    }
}
