/*
 * WS-Security task wizard step that picks the user for the token. populateForm fills the dropdown
 * with the non-admin user names. createSelection reports, through the summary index, whether the
 * token configuration is "static", and includes the chosen user only in that case. The step always
 * leads to PasswordStep.
 */
package com.ralreza.web.actions.task.wss;

import com.ralreza.server.security.access.AccessManager;
import com.ralreza.web.forms.TaskWssForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import java.util.Arrays;

import org.apache.struts.action.ActionErrors;

/**
 * Gets a user from the form.
 */
public final class UserStep
    extends AbstractStep
{
    /**
     * Lazily created singleton; the synchronized getInstance guards the null check and assignment
     * together.
     */
    private static UserStep instance;


    private UserStep()
    {
    }
    
    
    public synchronized static UserStep getInstance()
    {
        if (instance == null)
        {
            instance = new UserStep();
        }
        return instance;
    }

    
    public String getStepName()
    {
        return "UserStep";
    }
    
    
    public String getPath()
    {
        return "taskWssUserStep.jsp";
    }

    
    public void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
        TaskWssForm form = (TaskWssForm)wizard.getActionForm();

        // populate user dropdown
        String[] userIds = AccessManager.getInstance().getNonAdminUserNames();
        // Unlike SamlEmailStep, the names are not sorted, so the dropdown keeps the order
        // AccessManager returns.
        form.setUsers(Arrays.asList(userIds));
    }

    
    public void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
    }
    
    
    public Selection createSelection(AbstractWizard wizard)
    {
        TaskWssForm form = (TaskWssForm)wizard.getActionForm();

        // get selections
        String tokenConf = form.getTokenConfiguration();
        String userId = "";
        int wssUserIndex = 0;
        // Only "static" fills in the user and sets index 1. Other configurations, or a null one,
        // keep index 0 and an empty user id.
        if ("static".equals(tokenConf))
        {
            userId = form.getUser();
            wssUserIndex = 1;
        }

        // populate and return selection
        return new Selection(this,
                             "taskWss.user",
                             "taskWss.userSummary",
                             new Integer(wssUserIndex),
                             userId);
    }


    /**
     * A password step always follows the user step, whichever token configuration was chosen.
     */
    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        return PasswordStep.getInstance();
    }


    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
}
