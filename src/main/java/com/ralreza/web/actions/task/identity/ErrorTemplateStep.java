/*
 * Wizard step that lets a task identity pick an error template and is the last step before the
 * wizard finishes. populateForm takes the template names from ErrorManager, sorts them with the
 * natural-order comparator and sets them as the dropdown. createSelection produces a "none"
 * summary when no template name is set, and otherwise a summary that shows the name. getNextStep
 * always returns DoneStep.
 */
package com.ralreza.web.actions.task.identity;

import com.ralreza.server.listener.error.ErrorManager;
import com.ralreza.util.NaturalOrderComparator;
import com.ralreza.util.StringUtils;
import com.ralreza.web.forms.TaskIdentityForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;
import com.ralreza.web.wizard.steps.DoneStep;

import java.util.Collections;
import java.util.List;

import org.apache.struts.action.ActionErrors;

/**
 * Gets the error template for a task.
 */
public final class ErrorTemplateStep
    extends AbstractStep
{
    private static ErrorTemplateStep _instance = new ErrorTemplateStep();


    private ErrorTemplateStep()
    {
    }


    public final static ErrorTemplateStep getInstance()
    {
        return _instance;
    }


    public final void editedSelectionHandler(EditedSelectionEvent event)
    {
    }


    public final String getPath()
    {
        return "taskIdentityErrorTemplateStep.jsp";
    }


    public final String getStepName()
    {
        return "ErrorTemplateStep";
    }


    public final void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
        List errorTemplates = ErrorManager.getInstance().listTemplateNames();
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();
        // Collections.sort reorders the list object that listTemplateNames returned, in place,
        // before the form receives it.
        Collections.sort(errorTemplates, NaturalOrderComparator.NATURAL);
        form.setErrorTemplateDropdown(errorTemplates);
    }


    public final void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    public final Selection createSelection(AbstractWizard wizard)
    {
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();

        String errorTemplateName = form.getErrorTemplateName();
        // An empty name uses the task.errorTemplate.none message, which takes no argument; any
        // other name is passed as the argument to common.msg.
        if (StringUtils.isEmpty(errorTemplateName))
        {
            return new Selection(this, "task.errorTemplate", "task.errorTemplate.none");
        }
        else
        {
            return new Selection(this, "task.errorTemplate", "common.msg", errorTemplateName);
        }
    }


    /**
     * DoneStep ends the wizard, so no identity step follows this one.
     */
    public final AbstractStep getNextStep(AbstractWizard wizard)
    {
        return DoneStep.getInstance();
    }
}
