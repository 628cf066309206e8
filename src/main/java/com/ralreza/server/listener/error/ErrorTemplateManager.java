/*
 * Exposes the ErrorManager singleton as a ManagedObjectStore for Template objects. Every operation
 * delegates to it, so the same permission filtering, clone-on-read and name-clash rules apply.
 * Failures from saving or removing are rethrown as ManagerException, keeping the message and the
 * cause.
 */
package com.ralreza.server.listener.error;

import com.ralreza.server.DependencyException;
import com.ralreza.server.ManagerException;
import com.ralreza.server.gdm.ManagedObjectStore;

public class ErrorTemplateManager implements ManagedObjectStore<Template>
{
    @Override
    public final Template get(String name) {
        return ErrorManager.getInstance().getTemplate(name);
    }

    @Override
    public final void save(Template template) throws ManagerException
    {
        ErrorManager manager = ErrorManager.getInstance();

        try {
            // When a visible template already exists under the reference name, the incoming
            // template is marked with setOldName() before store(), whose add-or-update choice
            // depends on getOldName().
            if (manager.getTemplate(template.getReferenceName()) != null) {
                template.setOldName();
            }
            manager.store(template);
        } catch (Exception e) {
            // Catches any exception, including runtime ones, and keeps its message.
            throw new ManagerException(e.getMessage(), e);
        }
    }

    @Override
    public final void remove(String name) throws ManagerException, DependencyException {
        ErrorManager manager = ErrorManager.getInstance();

        try {
            manager.removeTemplate(name);
        } catch (UnableToRemoveTemplateException e) {
            throw new ManagerException(e.getMessage(), e);
        }
    }

    @Override
    public final String[] getNames() {
        // Lists only the names visible to the current session.
        return ErrorManager.getInstance().listTemplateNames().toArray(new String[0]);
    }

    @Override
    public final Template[] getAll() {
        return ErrorManager.getInstance().getTemplates();
    }
}
