/*
 * SAML task wizard step that records how the email identifier is obtained. populateForm fills the
 * user dropdown with the non-admin user names in sorted order. createSelection builds the summary
 * from the token configuration, adding the chosen user only when that configuration is "static".
 * The step always leads to StatementStep.
 */
package com.ralreza.web.actions.task.saml;

import com.ralreza.server.security.access.AccessManager;
import com.ralreza.web.forms.TaskSamlForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import java.util.Arrays;

import org.apache.struts.action.ActionErrors;

/**
 * Identifies the task's email identifier.
 */
public final class EmailStep
    extends AbstractStep
{
    /**
     * Built lazily on first request; synchronized getInstance stops concurrent first calls from
     * each creating an instance.
     */
    private static EmailStep instance;


    private EmailStep()
    {
    }


    public synchronized static EmailStep getInstance()
    {
        if (instance == null)
        {
            instance = new EmailStep();
        }
        return instance;
    }


    public String getStepName()
    {
        return "EmailStep";
    }


    public String getPath()
    {
        return "taskSamlEmailStep.jsp";
    }


    public void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
        TaskSamlForm form = (TaskSamlForm)wizard.getActionForm();

        // populate user dropdown
        String[] users = AccessManager.getInstance().getNonAdminUserNames();
        // Arrays.sort orders the names by String.compareTo, which is case-sensitive, so "Zed"
        // sorts before "alice".
        Arrays.sort(users);
        form.setUsers(Arrays.asList(users));
    }


    public void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
   }


    public Selection createSelection(AbstractWizard wizard)
    {
        TaskSamlForm form = (TaskSamlForm)wizard.getActionForm();
        String tokenConf = form.getTokenConfiguration();

        String name = "";
        int index = 0;
        // The index picks the summary variant: 0 with an empty name for any non-static
        // configuration, or 1 with the form's user for "static". For example, "static" with user
        // "user1" gives index 1 and "user1".
        if ("static".equals(tokenConf))
        {
            index = 1;
            name = form.getUser();
        }

        return new Selection(this,
                             "taskSaml.EmailIdentification",
                             "taskSaml.emailSummary",
                             new Integer(index),
                             name);
    }


    /**
     * Every email configuration continues to the statement step.
     */
    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        return StatementStep.getInstance();
    }


    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
}
