/*
 * Marks the end of a wizard with one shared instance; AbstractWizard.isDone compares identity
 * against it, and every step callback here does nothing.
 */
package com.ralreza.web.wizard.steps;

import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import org.apache.struts.action.ActionErrors;

/**
 * The step after the last one of a wizard: reaching it ends the wizard. It has no page of its
 * own, asks nothing and adds no selection.
 */
public final class DoneStep
    extends AbstractStep
{
    /**
     * The private constructor keeps this the only instance, and isDone's == check depends on that.
     */
    private static final DoneStep INSTANCE = new DoneStep();


    private DoneStep()
    {
    }


    public static DoneStep getInstance()
    {
        return INSTANCE;
    }


    public String getStepName()
    {
        return "DoneStep";
    }


    /**
     * @return null: the wizard is finished and shows its summary instead.
     */
    public String getPath()
    {
        return null;
    }


    public void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    public void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    public Selection createSelection(AbstractWizard wizard)
    {
        return null;
    }


    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        // Points back to itself, so the chain of next steps ends here instead of running into
        // null.
        return this;
    }


    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
}
