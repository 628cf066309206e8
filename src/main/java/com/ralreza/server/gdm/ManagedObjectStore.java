package com.ralreza.server.gdm;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;

/**
 * Gives access to the objects of one type that a manager keeps: look one up by reference name,
 * save (add or modify), remove, and list them.
 */
public interface ManagedObjectStore<T extends ManagedObject>
{
    /**
     * Returns the object with the given reference name, or <b>null</b>.
     */
    T get(String name) throws ManagerException;

    /**
     * Adds the object, or modifies the existing one with the same reference name.
     */
    void save(T object) throws ManagerException, ValidationException;

    /**
     * Removes the object with the given reference name.
     */
    void remove(String name) throws ManagerException, DependencyException;

    /**
     * Returns the reference names of all objects.
     */
    String[] getNames();

    /**
     * Returns all objects.
     */
    T[] getAll();
}
