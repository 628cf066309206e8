/*
 * Links a step to a fixed next step; execute ignores the object, so the transition never depends
 * on the object's settings.
 */
package com.ralreza.web.tapestry.commons.wizard.core;

import com.ralreza.server.ManagedObject;

/**
 * A step that is always followed by the same step.
 */
public class SimpleStepCommand<T extends ManagedObject>
    implements StepCommand<T>
{
    private final Step _id;
    private final Step _next;

    public SimpleStepCommand(Step id, Step next)
    {
        _id = id;
        _next = next;
    }

    @Override
    public Step getId()
    {
        return _id;
    }

    @Override
    public Step execute(T object)
    {
        return _next;
    }
}
