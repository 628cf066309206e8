/*
 * Declares what a wizard's step model needs from its wizard: the step it starts on, and whether a
 * given step applies to the object being edited.
 */
package com.ralreza.web.tapestry.internal;

import com.ralreza.server.ManagedObject;
import com.ralreza.web.tapestry.commons.wizard.core.Step;

/**
 * What the step model of a wizard asks of the wizard: where it starts and which steps it allows
 * for the object being edited.
 */
public interface Wizard<T extends ManagedObject>
{
    Step getFirstStep();

    boolean isStepAllowed(Step step, T managedObject);
}
