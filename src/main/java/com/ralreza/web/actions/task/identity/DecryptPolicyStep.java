/*
 * Wizard step for a task identity that offers the available decryption policies and records the
 * one chosen, then always moves on to FormatStep. populateForm builds the dropdown from
 * SecurityPolicyManager's decryption policies, turning each into a reference-name/display-name
 * pair sorted by display name. createSelection reads the chosen reference name back from the
 * TaskIdentityForm for the wizard's summary. The single instance has no fields, so every wizard
 * run shares it.
 */
package com.ralreza.web.actions.task.identity;

import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.actions.TaskDecryptAction;
import com.ralreza.web.forms.TaskIdentityForm;
import com.ralreza.web.forms.WizardTaskForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionErrors;

public final class DecryptPolicyStep
    extends AbstractStep
{
    /**
     * Created eagerly when the class loads, so getInstance needs no synchronization, unlike the
     * lazily built steps.
     */
    private static DecryptPolicyStep _instance = new DecryptPolicyStep();


    private DecryptPolicyStep()
    {
    }


    public final static DecryptPolicyStep getInstance()
    {
        return _instance;
    }


    public final void editedSelectionHandler(EditedSelectionEvent event)
    {
    }


    public final String getPath()
    {
        return "taskIdentityDecryptPolicyStep.jsp";
    }


    public final String getStepName()
    {
        return "DecryptPolicyStep";
    }


    public final void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();

        // populate decryption policies
        DecryptionPolicy[] decPolicies = SecurityPolicyManager.getInstance().getDecryptionPolicies();
        // Each entry keeps the policy's reference name, which is the value stored on selection,
        // beside the display name that the dropdown shows.
        List decPolicyList = new ArrayList();
        for (int x = 0; x < decPolicies.length; x++)
        {
            String refName = decPolicies[x].getReferenceName();
            String displayName = TaskDecryptAction.getDisplayName(decPolicies[x]);
            decPolicyList.add(new WizardTaskForm.Policy(refName, displayName));
        }
        // Sorted by the displayName property, so the dropdown order follows the labels users read
        // rather than the reference names.
        WebUtils.sortByProperty(decPolicyList, WizardTaskForm.Policy.class, "displayName", true);
        form.setDecPolicyDropdown(decPolicyList);
    }


    public final void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    public final Selection createSelection(AbstractWizard wizard)
    {
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();

        String decPolicy = form.getDecPolicy();
        // A null policy, meaning nothing has been chosen yet, becomes an empty string so the
        // summary message always receives a non-null argument.
        if (decPolicy == null)
        {
            decPolicy = "";
        }
        
        return new Selection(this, "taskIdentity.decPolicy", "common.msg", decPolicy);
    }


    /**
     * The next step does not depend on the chosen policy.
     */
    public final AbstractStep getNextStep(AbstractWizard wizard)
    {
        return FormatStep.getInstance();
    }
}
