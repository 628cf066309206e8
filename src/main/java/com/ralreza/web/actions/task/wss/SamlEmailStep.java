/*
 * WS-Security task wizard step that records how the SAML email identifier is obtained.
 * populateForm fills the user dropdown with the non-admin user names in sorted order.
 * createSelection summarizes the token configuration, adding the chosen user only for "static".
 * The step always leads to SamlStatementStep.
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
 * Identifies the task's email identifier.
 */
public final class SamlEmailStep
    extends AbstractStep
{
    /**
     * Created lazily, with getInstance synchronized so that only one instance is ever built, even
     * when first calls overlap.
     */
    private static SamlEmailStep instance;


    private SamlEmailStep()
    {
    }


    public synchronized static SamlEmailStep getInstance()
    {
        if (instance == null)
        {
            instance = new SamlEmailStep();
        }
        return instance;
    }


    public String getStepName()
    {
        return "SamlEmailStep";
    }


    public String getPath()
    {
        return "taskWssSamlEmailStep.jsp";
    }


    public void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
        TaskWssForm form = (TaskWssForm)wizard.getActionForm();

        // populate user dropdown
        String[] users = AccessManager.getInstance().getNonAdminUserNames();
        // The names are sorted case-sensitively by String.compareTo before the form receives them
        // as a list.
        Arrays.sort(users);
        form.setUsers(Arrays.asList(users));
    }


    public void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
   }


    public Selection createSelection(AbstractWizard wizard)
    {
        TaskWssForm form = (TaskWssForm)wizard.getActionForm();
        String tokenConf = form.getTokenConfiguration();

        String name = "";
        int index = 0;
        // A "static" configuration gives summary index 1 and the form's user. Anything else, null
        // included, gives index 0 with an empty name.
        if ("static".equals(tokenConf))
        {
            index = 1;
            name = form.getUser();
        }

        return new Selection(this,
                             "taskWss.saml.EmailIdentification",
                             "taskWss.saml.emailSummary",
                             new Integer(index),
                             name);
    }


    /**
     * The next step is the same whatever the token configuration.
     */
    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        return SamlStatementStep.getInstance();
    }


    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
}
