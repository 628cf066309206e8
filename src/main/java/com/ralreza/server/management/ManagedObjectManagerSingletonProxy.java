/*
 * Covers the one-object case of ManagedObjectManagerProxy: getManagedObject needs no reference
 * name because only one object exists, and there is no create, add or remove.
 */
package com.ralreza.server.management;

import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;

/**
 * The generic methods of a manager that keeps exactly one object of its type (a type whose
 * ObjectType is a singleton): it can be read and modified, not added or removed. The names are
 * resolved for the type as for {@link ManagedObjectManagerProxy}.
 *
 * @param <T>
 *            the managed object type.
 */
public interface ManagedObjectManagerSingletonProxy<T extends ManagedObject>
{
    T getManagedObject();

    void modifyManagedObject(T entry) throws ManagerException, ValidationException;
}
