package com.ralreza.web.tapestry.commons.wizard.core;

import com.ralreza.server.ManagedObject;

/**
 * Computes the step that follows one step of a wizard for the object being edited.
 */
public interface StepCommand<T extends ManagedObject>
{
    /**
     * @return The step this command follows.
     */
    Step getId();

    /**
     * @return The step after {@link #getId()} for the given object.
     */
    Step execute(T object);
}
