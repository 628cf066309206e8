/*
 * Lists the operations ManagerAdapter may call on a manager for one managed type T: creating,
 * adding, modifying, removing and looking up by reference name. A manager supplies each operation
 * under a name renamed for its type, so the names and parameter lists here must stay in step with
 * the managers' own methods. The wide throws clauses let one interface cover the checked
 * exceptions any manager may raise.
 */
package com.ralreza.server.management;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagedObject;
import com.ralreza.server.ManagerException;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.ListenerException;
import com.ralreza.server.listener.PolicyNotFoundException;
import com.ralreza.server.listener.error.DuplicateTemplateException;
import com.ralreza.server.listener.error.UnableToRemoveTemplateException;
import com.ralreza.server.reporting.ReportingException;

/**
 * The generic methods of a manager of one managed object type. A manager has them under names for
 * its type: for the type Gateway, addManagedObject is addGateway and getManagedObjects is
 * getGateways (see {@link ManagedObjectMethods#resolveMethodName}). {@link ManagerAdapter} calls a
 * manager through this interface.
 *
 * @param <T>
 *            the managed object type.
 */
public interface ManagedObjectManagerProxy<T extends ManagedObject>
{
    /**
     * @return a new object with a generated name, not yet added.
     */
    @ManagedTypeAnnotation.RequiresMatch
    T createManagedObject();

    void addManagedObject(T entry)
            throws ManagerException, ValidationException, ListenerException, DuplicateTemplateException, ReportingException;

    void modifyManagedObject(T entry) throws ManagerException, ValidationException, PolicyNotFoundException, ListenerException,
            DependencyException, DuplicateTemplateException, ReportingException;

    /**
     * Removal takes only the reference name, not the object, so callers holding a display name
     * first resolve it through getManagedObjectReferenceName.
     */
    void removeManagedObject(String referenceName) throws ManagerException, DependencyException, PolicyNotFoundException,
            ListenerException, UnableToRemoveTemplateException, ValidationException;

    /**
     * Lookup is by reference name, not display name; the declared exceptions cover both a missing
     * object and an invalid name.
     */
    T getManagedObject(String referenceName) throws PolicyNotFoundException, ValidationException;

    T[] getManagedObjects();

    /**
     * @return the reference name of the object with the given display name.
     */
    @ManagedTypeAnnotation.RequiresMatch
    String getManagedObjectReferenceName(String displayName);

    /**
     * @return the class of the manager.
     */
    @ManagedTypeAnnotation.RequiresMatch
    Class<?> getManagerClass();
}
