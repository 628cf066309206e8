/*
 * Defines the WSS wizard step that sets how the user name token carries its password. The summary
 * takes the password type from TaskWssForm plus two 0-or-1 flags for the nonce and the created
 * time. The populate, submit and edit hooks do nothing, and DoneStep always follows. The instance
 * is created lazily under the class lock.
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
 * Gets how the user name token carries the password: the password type, and whether a nonce and
 * a created time are added.
 */
public final class PasswordStep
    extends AbstractStep
{
    /**
     * Created on first use under the class lock in getInstance.
     */
    private static PasswordStep instance;


    private PasswordStep()
    {
    }


    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public synchronized static PasswordStep getInstance()
    {
        if (instance == null)
        {
            instance = new PasswordStep();
        }
        return instance;
    }


    public String getStepName()
    {
        return "PasswordStep";
    }


    public String getPath()
    {
        return "taskWssPasswordStep.jsp";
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
        // Read when the wizard builds the summary, so the summary reflects the form as it is then.
        TaskWssForm form = (TaskWssForm)wizard.getActionForm();

        String passwordType = form.getPasswordType();
        if (passwordType == null)
        {
            // A missing choice becomes an empty string, so the summary is never given null.
            passwordType = "";
        }

        // The nonce and created flags are summary indexes: 1 when added, 0 when not.
        return new Selection(this,
                             "taskWss.password",
                             "taskWss.passwordSummary",
                             passwordType,
                             new Integer(form.isUseNonce() ? 1 : 0),
                             new Integer(form.isUseCreated() ? 1 : 0));
    }


    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        // The password settings are the last choice for a user name token.
        return DoneStep.getInstance();
    }


    /**
     * Ignores edits to this step's selection.
     */
    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
}
