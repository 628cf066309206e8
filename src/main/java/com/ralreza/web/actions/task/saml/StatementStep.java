/*
 * Defines the last step of the SAML task wizard: choosing which statements the assertion carries.
 * The wizard gets its JSP path, its name and a summary built from TaskSamlForm's three flags. The
 * populate, submit and edit hooks do nothing, and DoneStep always follows. The single instance is
 * created lazily under the class lock.
 */
package com.ralreza.web.actions.task.saml;

import com.ralreza.web.forms.TaskSamlForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;
import com.ralreza.web.wizard.steps.DoneStep;

import org.apache.struts.action.ActionErrors;

/**
 * Chooses the statements the assertion carries: authentication, attribute and authorization.
 */
public final class StatementStep
    extends AbstractStep
{
    /**
     * Created on first use under the class lock in getInstance.
     */
    private static StatementStep instance;


    private StatementStep()
    {
    }


    /**
     * Synchronized, so two threads arriving first cannot each create an instance. Every later call
     * also takes the class lock.
     */
    public synchronized static StatementStep getInstance()
    {
        if (instance == null)
        {
            instance = new StatementStep();
        }
        return instance;
    }


    public String getStepName()
    {
        return "StatementStep";
    }


    public String getPath()
    {
        return "taskSamlStatementStep.jsp";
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
        // Example: authentication and attribute chosen without authorization give the arguments 1,
        // 1, 0, in the order of the three flags below.
        TaskSamlForm form = (TaskSamlForm)wizard.getActionForm();

        // One summary index per statement: 1 when it is included, 0 when it is not.
        return new Selection(this,
                             "taskSaml.statements",
                             "taskSaml.statementsSummary",
                             new Integer(form.isAuthentication() ? 1 : 0),
                             new Integer(form.isAttribute() ? 1 : 0),
                             new Integer(form.isAuthorization() ? 1 : 0));
    }


    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        // The statements are the last choice of the SAML wizard.
        return DoneStep.getInstance();
    }


    /**
     * Ignores edits to this step's selection.
     */
    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
}
