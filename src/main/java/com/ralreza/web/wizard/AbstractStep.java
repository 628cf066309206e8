/*
 * Declares the contract of one wizard step, whose methods all take the wizard and read or write
 * its form instead of fields of the step. populateForm prepares the form for the step's page, and
 * submitForm checks what was entered and reports problems into ActionErrors. createSelection sums
 * up the choice, and getNextStep chooses the following step from the form's current values.
 */
package com.ralreza.web.wizard;

import org.apache.struts.action.ActionErrors;

/**
 * One step of a wizard. A step keeps no state of its own (the wizard's form does), so one shared
 * instance serves every wizard.
 */
public abstract class AbstractStep
{
    /**
     * @return The name of the step.
     */
    public abstract String getStepName();

    /**
     * @return The page that shows the step.
     */
    public abstract String getPath();

    /**
     * Fills the wizard's form with what the step's page needs.
     */
    public abstract void populateForm(AbstractWizard wizard, ActionErrors errors);

    /**
     * Checks what the user entered on the step's page; an error keeps the wizard on this step.
     */
    public abstract void submitForm(AbstractWizard wizard, ActionErrors errors);

    /**
     * @return The summary of what was chosen on this step.
     */
    public abstract Selection createSelection(AbstractWizard wizard);

    /**
     * @return The step that follows this one for the wizard's current form.
     */
    public abstract AbstractStep getNextStep(AbstractWizard wizard);

    /**
     * Called when the user goes back to change the selection made on this step.
     */
    public abstract void editedSelectionHandler(EditedSelectionEvent event);

    @Override
    public String toString()
    {
        // A step prints as its name.
        return getStepName();
    }
}
