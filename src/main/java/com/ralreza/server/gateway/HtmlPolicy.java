/*
 * Stores an HTML policy as a managed object that holds only the reference names of its virtual
 * directories. The setter copies its argument and turns null into an empty list, and clone gives
 * the copy its own list, so edits to the caller's list or to a clone never reach this policy.
 */
package com.ralreza.server.gateway;

import com.ralreza.annotation.DependencyType;
import com.ralreza.annotation.DependsOn;
import com.ralreza.annotation.ObjectType;
import com.ralreza.server.AbstractManagedObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An HTML policy: the virtual directories that belong to it. {@link GatewayManager} removes them
 * together with the policy.
 */
@ObjectType(displayKey = "HTML_POLICY_TYPE")
public class HtmlPolicy extends AbstractManagedObject
{
    private List<String> _virtualDirectories = new ArrayList<>();

    /**
     * @return the reference names of the virtual directories of this policy
     */
    @DependsOn(type = VirtualDirectory.class, dependencyType = DependencyType.STRONG)
    public List<String> getVirtualDirectories()
    {
        // The live list is returned, so a caller that adds to it changes this policy directly.
        return _virtualDirectories;
    }

    public void setVirtualDirectories(List<String> virtualDirectories)
    {
        _virtualDirectories = virtualDirectories == null ? new ArrayList<>() : new ArrayList<>(virtualDirectories);
    }

    /**
     * The copy gets its own list of directory names.
     */
    @Override
    public HtmlPolicy clone()
    {
        HtmlPolicy clone = (HtmlPolicy) super.clone();
        clone._virtualDirectories = new ArrayList<>(_virtualDirectories);
        return clone;
    }
}
