/*
 * Defines one step of the identity task wizard, the choice of SAML subject format. The wizard asks
 * the step for its JSP path and name, a summary Selection and the next step. Its populate, submit
 * and edit hooks do nothing, and the summary reads TaskIdentityForm when it is built. The next
 * step is always ErrorTemplateStep.
 */
package com.ralreza.web.actions.task.identity;

import com.ralreza.web.forms.TaskIdentityForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import org.apache.struts.action.ActionErrors;

/**
 * Wizard step for choosing the format of the SAML subject that names the user of an identity
 * task. It keeps no state of its own, so one shared instance serves every wizard.
 */
public final class FormatStep
    extends AbstractStep
{
    /**
     * Built once when the class loads, so getInstance needs no lock or null check.
     */
    private static FormatStep _instance = new FormatStep();


    private FormatStep()
    {
    }


    public final static FormatStep getInstance()
    {
        return _instance;
    }


    /**
     * Ignores edits to this step's selection.
     */
    public final void editedSelectionHandler(EditedSelectionEvent event)
    {
    }


    public final String getPath()
    {
        return "taskIdentityFormatStep.jsp";
    }


    public final String getStepName()
    {
        return "FormatStep";
    }


    /**
     * Loads nothing into the form before the page is shown.
     */
    public final void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    /**
     * Checks nothing on submit and adds no errors.
     */
    public final void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    public final Selection createSelection(AbstractWizard wizard)
    {
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();

        String samlFormat = form.getSamlFormat();
        if (samlFormat == null)
        {
            // A missing choice becomes an empty string, so the summary is never given null.
            samlFormat = "";
        }

        // The summary pairs this step with its label key and message key, and the format is the
        // only argument.
        return new Selection(this, "taskIdentity.samlFormat", "common.msg", samlFormat);
    }


    public final AbstractStep getNextStep(AbstractWizard wizard)
    {
        // This step is always followed by ErrorTemplateStep.
        return ErrorTemplateStep.getInstance();
    }
}
