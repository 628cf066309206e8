/*
 * Maps the class names of managed object types to the reference names of the objects an ACL
 * governs, held in sorted maps and sets. Lookups and removals key on a class name: mappingExists
 * takes the type explicitly, while disassociate uses the runtime class of the object. clone copies
 * each set, so the copy can be changed independently.
 */
package com.ralreza.server.rbac;

import com.ralreza.server.AbstractManagedObject;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ValidationException;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The access control list of one administrative domain: which managed objects, by type (class
 * name) and reference name, it governs. Its reference name is the name of the ACL, which is the
 * reference name of the domain policy. {@link RoleBasedManager} keeps one per domain.
 */
public class AclMapping extends AbstractManagedObject
{
    /** Class name of a managed object type, and the reference names of its objects. */
    private Map<String, Set<String>> _mappings = new TreeMap<>();

    /** Makes an empty mapping; the repository fills it when it loads it. */
    public AclMapping()
    {
    }

    /**
     * @param aclName
     *            the name of the ACL: the reference name of the domain policy.
     */
    public AclMapping(String aclName)
    {
        try
        {
            setReferenceName(aclName);
            setDisplayName(aclName);
        }
        catch (ValidationException e)
        {
            // A rejected name surfaces as an unchecked IllegalArgumentException with the same
            // message and cause.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * @return the name of the ACL.
     */
    public String getAclName()
    {
        return getReferenceName();
    }

    public Map<String, Set<String>> getMappings()
    {
        return _mappings;
    }

    public void setMappings(Map<String, Set<String>> mappings)
    {
        // Null becomes an empty map. The map is copied into a TreeMap so keys sort by class name,
        // but the sets inside remain the caller's own.
        _mappings = mappings == null ? new TreeMap<>() : new TreeMap<>(mappings);
    }

    /**
     * Removes an object from the ACL; a type left without objects is removed too.
     *
     * @param object
     *            the object.
     */
    public void disassociate(ManagedObject object)
    {
        // The runtime class is used, so an object is found only under its exact class name, not
        // under a superclass.
        String type = object.getClass().getName();
        Set<String> names = _mappings.get(type);
        if (names != null)
        {
            names.remove(object.getReferenceName());
            // Dropping an empty set keeps getMappings free of types that govern nothing.
            if (names.isEmpty())
            {
                _mappings.remove(type);
            }
        }
    }

    /**
     * Tells whether the ACL governs an object.
     *
     * @param type
     *            the type of the object.
     * @param referenceName
     *            the reference name of the object.
     * @return true if the object is in the ACL.
     */
    public boolean mappingExists(Class<? extends ManagedObject> type, String referenceName)
    {
        Set<String> names = _mappings.get(type.getName());
        return names != null && names.contains(referenceName);
    }

    @Override
    public AclMapping clone()
    {
        AclMapping copy = (AclMapping) super.clone();
        copy._mappings = new TreeMap<>();
        for (Map.Entry<String, Set<String>> entry : _mappings.entrySet())
        {
            // Each set is copied into a new TreeSet, so disassociate on the copy does not alter
            // this mapping's sets.
            copy._mappings.put(entry.getKey(), new TreeSet<>(entry.getValue()));
        }
        return copy;
    }
}
