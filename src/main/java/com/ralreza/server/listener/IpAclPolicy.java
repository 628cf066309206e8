/*
 * Keeps a named list of IP entries and a deny flag, and copies the array both in and out, so
 * outside code cannot change the stored list. Entries are checked by IpAcl.ofArray before they are
 * stored, so a list containing a bad entry leaves the old list in place.
 */
package com.ralreza.server.listener;

import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ValidationException;

/**
 * A named list of IP addresses, ranges and subnets that a listener or a virtual directory uses
 * to allow or to deny clients.
 */
@ObjectType( displayKey = "IP_ACL_POLICY_TYPE" )
public class IpAclPolicy extends AbstractManagedObject
{
    /**
     * The entries of the list, one address, range or subnet each.
     */
    private String[] _ipRanges = IpAcl.EMPTY_STRINGS;

    /**
     * When true a listed address is denied and the others allowed; else only listed ones pass.
     */
    private boolean _ipRangeMeansDeny = IpAcl.DEFAULT_FALSE;

    public String[] getIpRanges()
    {
        // Returns a copy, so editing it does not change the policy.
        return _ipRanges.clone();
    }

    /**
     * Sets the entries after checking that each one parses.
     * @param ipRanges the entries; null means none
     * @throws ValidationException if an entry is not an address, range or subnet
     */
    public void setIpRanges(String[] ipRanges) throws ValidationException
    {
        // Cloned before the check, so the caller cannot change the array after it has been
        // checked. Null becomes the empty list.
        String[] ranges = (ipRanges == null) ? IpAcl.EMPTY_STRINGS : ipRanges.clone();
        // Called only to check the entries, and the IpAcl it builds is not kept. If it throws, the
        // assignment below is skipped and the old entries stay.
        IpAcl.ofArray(ranges, _ipRangeMeansDeny);
        _ipRanges = ranges;
    }

    public boolean getIpRangeMeansDeny()
    {
        return _ipRangeMeansDeny;
    }

    public void setIpRangeMeansDeny(boolean ipRangeMeansDeny)
    {
        _ipRangeMeansDeny = ipRangeMeansDeny;
    }

    @Override
    public IpAclPolicy clone()
    {
        IpAclPolicy copy = (IpAclPolicy) super.clone();
        // Gives the copy its own array, so the two policies do not share entries.
        copy._ipRanges = _ipRanges.clone();
        return copy;
    }
}
