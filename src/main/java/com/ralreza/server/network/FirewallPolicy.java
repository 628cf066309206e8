/*
 * Stores the appliance firewall state as a managed object: an IP forwarding flag and the raw bytes
 * of a saved iptables file. The array is copied on every get, set and clone, so no caller can
 * change the stored file through a shared array.
 */
package com.ralreza.server.network;

import com.ralreza.server.AbstractManagedObject;

/**
 * The firewall settings of an appliance: whether IP forwarding is on, and the last saved iptables
 * file, from which {@link FirewallManager} rebuilds the live tables at start. The manager keeps one
 * such policy, named {@link FirewallManager#SYSTEM_POLICY_NAME}.
 */
public class FirewallPolicy extends AbstractManagedObject
{
    /**
     * Off until it is set.
     */
    private boolean _ipForwardingEnabled = false;

    /** The saved iptables file; empty when none has been saved. */
    private byte[] _iptables = new byte[0];

    @Override
    public boolean isSystemPolicy()
    {
        // Always reports itself as the system policy.
        return true;
    }

    public boolean isIpForwardingEnabled()
    {
        return _ipForwardingEnabled;
    }

    public void setIpForwardingEnabled(boolean ipForwardingEnabled)
    {
        _ipForwardingEnabled = ipForwardingEnabled;
    }

    /**
     * @return a copy of the saved iptables file, empty when none has been saved.
     */
    public byte[] getIptables()
    {
        return _iptables.clone();
    }

    public void setIptables(byte[] iptables)
    {
        // Null is stored as an empty array, so getIptables never returns null.
        _iptables = iptables == null ? new byte[0] : iptables.clone();
    }

    @Override
    public FirewallPolicy clone()
    {
        FirewallPolicy copy = (FirewallPolicy) super.clone();
        // Replaces the array reference that super.clone carried over with a fresh copy, so the
        // copy and the original never share file bytes.
        copy._iptables = _iptables.clone();
        return copy;
    }
}
