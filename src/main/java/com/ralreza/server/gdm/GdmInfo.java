/*
 * Copies the dependency-ignore map of a managed machine policy into a package entry and turns its
 * class names into classes on demand. The name map is the stored state. The class map is a cache
 * derived from it: it is built on the first call to getDepsToIgnoreCache and dropped whenever the
 * names are replaced or the entry is cloned.
 */
package com.ralreza.server.gdm;

import com.ralreza.server.AbstractManagedObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The GDM entry of a package: the dependency types the importing agent is to leave alone, taken
 * from the managed machine policy the package was made for. It is written into every package next
 * to the SystemInfo entry.
 */
public class GdmInfo extends AbstractManagedObject
{
    private static final String REFERENCE_NAME = "GdmInformation";

    /** Class name of a dependency type, and whether to ignore it. */
    private Map<String, Boolean> _depsToIgnore = new HashMap<>();

    /** Built from _depsToIgnore on first use. */
    private transient Map<Class<?>, Boolean> _depsCache;

    /** Makes an empty entry; the deserializer fills it. */
    public GdmInfo()
    {
    }

    /**
     * @param policy
     *            the managed machine policy the package is made for; null for none.
     */
    public GdmInfo(ManagedMachinePolicy policy)
    {
        if (policy != null && policy.getDepsToIgnore() != null)
        {
            // A copy, so later changes to the policy's map do not reach the package.
            _depsToIgnore = new HashMap<>(policy.getDepsToIgnore());
        }
    }

    @Override
    public String getReferenceName()
    {
        return REFERENCE_NAME;
    }

    @Override
    public String getDisplayName()
    {
        return REFERENCE_NAME;
    }

    public Map<String, Boolean> getDepsToIgnore()
    {
        return _depsToIgnore;
    }

    public void setDepsToIgnore(Map<String, Boolean> depsToIgnore)
    {
        _depsToIgnore = depsToIgnore == null ? new HashMap<>() : depsToIgnore;
        // The cache was built from the old names, so it is dropped and rebuilt on next use.
        // Changes made through getDepsToIgnore after a build are not seen by it.
        _depsCache = null;
    }

    /**
     * @return the dependency types to ignore, as classes; names that cannot be loaded are left out.
     */
    public Map<Class<?>, Boolean> getDepsToIgnoreCache()
    {
        if (_depsCache == null)
        {
            _depsCache = new HashMap<>();
            ManagedMachinePolicy.convert(_depsToIgnore, _depsCache);
        }
        return _depsCache;
    }

    @Override
    public GdmInfo clone()
    {
        GdmInfo copy = (GdmInfo) super.clone();
        copy._depsToIgnore = new HashMap<>(_depsToIgnore);
        copy._depsCache = null;
        return copy;
    }
}
