/*
 * Defines the identity wizard step that names the user-name field. It follows the same pattern as
 * the other steps: the wizard gets its JSP path, its name, a summary built from TaskIdentityForm
 * and its next step. Its populate, submit and edit hooks do nothing. The next step is always
 * ErrorTemplateStep.
 */
package com.ralreza.web.actions.task.identity;

import com.ralreza.web.forms.TaskIdentityForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import org.apache.struts.action.ActionErrors;

/**
 * Step for naming the field of the user information that holds the user name. It keeps no state,
 * so one shared instance serves every wizard.
 */
public final class UserNameFieldStep
    extends AbstractStep
{
    /**
     * Built once when the class loads, so getInstance needs no lock or null check.
     */
    private static final UserNameFieldStep INSTANCE = new UserNameFieldStep();
    
    
    private UserNameFieldStep()
    {
    }
    
    
    public static final UserNameFieldStep getInstance()
    {
        return INSTANCE;
    }
    
    
    /**
     * Ignores edits to this step's selection.
     */
    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
    
    
    public String getPath()
    {
        return "taskIdentityUserNameFieldStep.jsp";
    }
    
    
    public String getStepName()
    {
        return "UserNameFieldStep";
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
    
    
    /**
     * The summary shows the form's samlAttributeName, read when the wizard asks for it.
     */
    public Selection createSelection(AbstractWizard wizard)
    {
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();
        
        String fieldName = form.getSamlAttributeName();
        if (fieldName == null)
        {
            // A missing name becomes an empty string, so the summary is never given null.
            fieldName = "";
        }
        
        // The single argument is the field name, or "" when the form has none.
        return new Selection(this, "taskIdentity.userNameField", "common.msg", fieldName);
    }
    
    
    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        // This step is always followed by ErrorTemplateStep.
        return ErrorTemplateStep.getInstance();
    }
}
