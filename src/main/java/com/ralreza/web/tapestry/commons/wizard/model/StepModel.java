/*
 * Keeps the wizard's step transitions as commands keyed by their starting step, and walks them to
 * find where the wizard goes next. registerSteps chains steps in a straight line. getNextStep
 * follows those commands from a step and passes over any result the wizard rejects for the object.
 * The first step is read once from the wizard when the model is built.
 */
package com.ralreza.web.tapestry.commons.wizard.model;

import com.ralreza.server.ManagedObject;
import com.ralreza.web.tapestry.commons.wizard.core.SimpleStepCommand;
import com.ralreza.web.tapestry.commons.wizard.core.Step;
import com.ralreza.web.tapestry.commons.wizard.core.StepCommand;
import com.ralreza.web.tapestry.internal.Wizard;

import java.util.HashMap;
import java.util.Map;

public class StepModel<T extends ManagedObject> {

    private final Map<Step, StepCommand<T>> _stepCommands;
    private final Wizard<T> _wizard;
    private Step _firstStep;

    public StepModel(Wizard<T> wizard) {
        _stepCommands = new HashMap<>();
        _wizard = wizard;
        _firstStep = _wizard.getFirstStep();
    }

    public void add(StepCommand<T> command) {
        // The map holds one command per step, so a second command with the same id replaces the
        // earlier one.
        _stepCommands.put(command.getId(), command);
    }

    // skips steps the wizard does not allow for the given object
    public Step getNextStep(Step id, T object) {
        Step stepId = id;
        while (true) {
            // Each pass runs the command registered for the current result, so a step that is not
            // allowed is itself looked up and executed to reach the step after it.
            stepId = _stepCommands.get(stepId).execute(object);
            if (_wizard.isStepAllowed(stepId, object)) {
                break;
            }
        }
        return stepId;
    }

    public boolean isLastStep(T object, Step step) {
        Step nextStep = getNextStep(step, object);
        // The step is last when the next allowed step, found the same way as in getNextStep, is
        // the FINISH constant.
        return Step.FINISH == nextStep;
    }

    public boolean isFirstStep(Step step) {
        return _firstStep == step;
    }

    public Step getFirstStep() {
        return _firstStep;
    }

    public void registerSteps(Step... steps) {
        Step prevStep = null;
        // For steps A, B, C this adds the commands A to B and B to C; the final step gets no
        // command of its own.
        for (Step step : steps) {
            if (prevStep != null) {
                add(new SimpleStepCommand<T>(prevStep, step));
            }
            prevStep = step;
        }
    }
}
