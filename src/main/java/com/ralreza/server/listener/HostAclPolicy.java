/*
 * Keeps a named, ordered set of host names and an allow-or-deny mode. A new policy starts with an
 * empty set in ALLOW mode, and neither field is ever null.
 */
package com.ralreza.server.listener;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A named list of host names that a listener or a virtual directory accepts in the Host header
 * of a request (mode ALLOW), or refuses (mode DENY).
 */
@ObjectType( displayKey = "HOST_ACL_POLICY_TYPE" )
public class HostAclPolicy extends AbstractManagedObject
{
    /**
     * The host names of the list.
     */
    private Set<String> _hosts = new LinkedHashSet<>();

    /**
     * Whether the listed hosts are the only ones allowed or the ones denied.
     */
    private IpAcl.Permission _mode = IpAcl.Permission.ALLOW;

    public Set<String> getHosts()
    {
        // Returns the live set, so changes made through it change the policy.
        return _hosts;
    }

    public void setHosts(Set<String> hosts)
    {
        // Copied into a new LinkedHashSet, so later changes to the caller's set do not reach the
        // policy. The given order is kept, duplicates collapse, and null becomes an empty set.
        _hosts = (hosts == null) ? new LinkedHashSet<String>() : new LinkedHashSet<>(hosts);
    }

    public IpAcl.Permission getMode()
    {
        return _mode;
    }

    public void setMode(IpAcl.Permission mode)
    {
        // Null falls back to ALLOW, the same as the initial mode.
        _mode = (mode == null) ? IpAcl.Permission.ALLOW : mode;
    }

    @Override
    public HostAclPolicy clone()
    {
        HostAclPolicy copy = (HostAclPolicy) super.clone();
        // Gives the copy its own set, so editing one policy's hosts leaves the other's alone; the
        // mode is an enum and can be shared.
        copy._hosts = new LinkedHashSet<>(_hosts);
        return copy;
    }
}
