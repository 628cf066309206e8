/*
 * Runs a form through a chain of steps: next() submits the current step and, if that adds no
 * errors, records the step and its selection and moves to the step it names, while editSelection()
 * rewinds to an earlier step. _steps and _selections always stay equal in length, and entry i of
 * each belongs to the same step.
 */
package com.ralreza.web.wizard;

import com.ralreza.web.wizard.steps.DoneStep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;

/**
 * Leads the user through a chain of steps that fill one form. Each step names the one that
 * follows it; the wizard keeps the steps done so far with their selections, and ends when the
 * next step is the DoneStep.
 */
public abstract class AbstractWizard
{
    private final ActionForm _actionForm;
    private final List<AbstractStep> _steps = new ArrayList<AbstractStep>();
    private final List<Selection> _selections = new ArrayList<Selection>();
    private AbstractStep _currentStep;


    protected AbstractWizard(ActionForm actionForm, AbstractStep firstStep, ActionErrors errors)
    {
        _actionForm = actionForm;
        _currentStep = firstStep;
        // Runs before any subclass constructor body, so a step that calls back into the wizard
        // here sees subclass fields still at their defaults.
        firstStep.populateForm(this, errors);
    }


    public ActionForm getActionForm()
    {
        return _actionForm;
    }


    public AbstractStep getCurrentStep()
    {
        return _currentStep;
    }


    public boolean isDone()
    {
        return _currentStep == DoneStep.getInstance();
    }


    /**
     * @return The selections of the steps done so far, in order.
     */
    public List<Selection> getSelections()
    {
        // A read-only view, not a copy, so later next() and editSelection() calls show through it.
        return Collections.unmodifiableList(_selections);
    }


    /**
     * Submits the current step; without errors its selection is kept and the wizard moves to
     * the step that follows, whose form is then populated.
     */
    public void next(ActionErrors errors)
    {
        _currentStep.submitForm(this, errors);
        // Any entry fails this check, including entries the caller put in before the call; the
        // current step then stays and nothing is recorded.
        if (!errors.isEmpty())
        {
            return;
        }
        _steps.add(_currentStep);
        _selections.add(_currentStep.createSelection(this));
        _currentStep = _currentStep.getNextStep(this);
        _currentStep.populateForm(this, errors);
    }


    /**
     * Goes back to the step whose selection has the given index; that selection and all that
     * follow it are dropped, and the step is told of the edit.
     */
    public void editSelection(int index, ActionErrors errors)
    {
        AbstractStep step = _steps.get(index);
        Selection selection = _selections.get(index);
        // Example: with A, B and C done, index 1 keeps only A and makes B current again. An index
        // outside the lists throws at the get calls above, before anything changes.
        _steps.subList(index, _steps.size()).clear();
        _selections.subList(index, _selections.size()).clear();
        _currentStep = step;
        step.editedSelectionHandler(new EditedSelectionEvent(this, selection));
        step.populateForm(this, errors);
    }
}
