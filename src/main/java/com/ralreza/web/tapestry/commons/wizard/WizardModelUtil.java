/*
 * Lists the steps a managed object will pass through by asking the step model for each next step,
 * starting from its first step. The walk stops at the target step, at FINISH, at a null step or at
 * a step already seen.
 */
package com.ralreza.web.tapestry.commons.wizard;

import com.ralreza.server.ManagedObject;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.model.StepModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks the step model of a wizard to list the steps an object goes through.
 */
public final class WizardModelUtil
{
    private WizardModelUtil()
    {
    }

    /**
     * @return The steps from the first one to FINISH (included) for the given object.
     */
    public static <T extends ManagedObject> List<Step> createCompletePath(StepModel<T> stepModel, T object)
    {
        return createPartialPath(stepModel, object, Step.FINISH);
    }

    /**
     * @return The steps from the first one up to the given step (not included), or up to FINISH
     *         (included) when the given step is not on the path of the object.
     */
    public static <T extends ManagedObject> List<Step> createPartialPath(StepModel<T> stepModel, T object, Step step)
    {
        List<Step> path = new ArrayList<Step>();
        Step current = stepModel.getFirstStep();
        // A step seen twice ends the walk, so a model that loops cannot hang it.
        while (current != null && current != step && !path.contains(current))
        {
            path.add(current);
            if (current == Step.FINISH)
            {
                break;
            }
            current = stepModel.getNextStep(current, object);
        }
        // When the target is FINISH, the loop stops on reaching it without adding it, so it is
        // added here: A, B, then FINISH gives [A, B, FINISH]. For a target C that is off that
        // path, the break above has already added FINISH.
        if (step == Step.FINISH && current == Step.FINISH && !path.contains(Step.FINISH))
        {
            path.add(Step.FINISH);
        }
        return path;
    }
}
