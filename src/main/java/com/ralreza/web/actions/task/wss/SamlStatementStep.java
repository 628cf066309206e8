/*
 * Defines the last step of the WSS wizard for a SAML token: choosing which statements the token
 * carries. Its summary turns TaskWssForm's three flags into 0-or-1 arguments. The populate, submit
 * and edit hooks do nothing, and DoneStep always follows. The instance is created lazily under the
 * class lock.
 */
package com.ralreza.web.actions.task.wss;

import com.ralreza.web.forms.TaskWssForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;
import com.ralreza.web.wizard.steps.DoneStep;

import org.apache.struts.action.ActionErrors;

/**
 * Chooses the statements the SAML token carries: authentication, attribute and authorization.
 */
public final class SamlStatementStep
    extends AbstractStep
{
    /**
     * Created on first use under the class lock in getInstance.
     */
    private static SamlStatementStep instance;


    private SamlStatementStep()
    {
    }


    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public synchronized static SamlStatementStep getInstance()
    {
        if (instance == null)
        {
            instance = new SamlStatementStep();
        }
        return instance;
    }


    public String getStepName()
    {
        return "SamlStatementStep";
    }


    public String getPath()
    {
        return "taskWssSamlStatementStep.jsp";
    }


    /**
     * Loads nothing before the page is shown.
     */
    public void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    /**
     * Checks nothing on submit and adds no errors.
     */
    public void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    public Selection createSelection(AbstractWizard wizard)
    {
        // Example: only authorization chosen gives the arguments 0, 0, 1, in the order of the
        // three flags below.
        TaskWssForm form = (TaskWssForm)wizard.getActionForm();

        // One summary index per statement: 1 when it is included, 0 when it is not.
        return new Selection(this,
                             "taskWss.saml.statements",
                             "taskWss.saml.statementsSummary",
                             new Integer(form.isAuthentication() ? 1 : 0),
                             new Integer(form.isAttribute() ? 1 : 0),
                             new Integer(form.isAuthorization() ? 1 : 0));
    }


    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        // The statements are the last choice for a SAML token.
        return DoneStep.getInstance();
    }


    /**
     * Ignores edits to this step's selection.
     */
    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
}
