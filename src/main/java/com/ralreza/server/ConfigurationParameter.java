/*
 * Carries a managed object type and an optional store, and its identity is the type alone.
 * Equality, hashing and toString use only the class. Two parameters for the same type with
 * different stores are therefore equal, and they collapse to one entry when used in a set or as a
 * map key.
 */
package com.ralreza.server;

import com.ralreza.server.gdm.ManagedObjectStore;

/**
 * Pairs a managed object type with the store that gives access to its objects. A manager returns
 * these from {@link ManagerBase#getDependencies()}: changes to objects of the type are then sent to
 * the manager, and the store is registered for the type.
 */
public final class ConfigurationParameter<T extends ManagedObject>
{
    private final Class<T> _objectClass;
    private final ManagedObjectStore<? super T> _store;

    /**
     * @param objectClass the managed object type, not <b>null</b>
     * @param store the store for the type, or <b>null</b> when none is to be registered
     */
    public ConfigurationParameter(Class<T> objectClass, ManagedObjectStore<? super T> store)
    {
        // Fails fast on a null type, because equals, hashCode and toString all dereference it.
        if (objectClass == null) throw new NullPointerException();
        _objectClass = objectClass;
        _store = store;
    }

    /**
     * Returns the managed object type, which is the key the manager listens under.
     */
    public Class<T> getKey()
    {
        return _objectClass;
    }

    public Class<T> getObjectClass()
    {
        return _objectClass;
    }

    public ManagedObjectStore<? super T> getStore()
    {
        return _store;
    }

    @Override
    public boolean equals(Object o)
    {
        // The classes are compared by identity, and the store plays no part, so the first
        // parameter registered for a type wins in a set.
        return o instanceof ConfigurationParameter && ((ConfigurationParameter<?>)o)._objectClass == _objectClass;
    }

    @Override
    public int hashCode()
    {
        return _objectClass.hashCode();
    }

    @Override
    public String toString()
    {
        return _objectClass.getName();
    }
}
