/*
 * Wizard step that picks the response task list group for a task identity. populateForm fills the
 * group dropdown from TaskListGroupAction. submitForm rejects a group that would form a circular
 * reference with the task list reference name. getNextStep chooses between UserNameFieldStep and
 * whatever UserNameFieldStep itself would return next. The choice depends on the identity
 * mechanism, the OAuth scope and the JWT access-token flag, all read from the same
 * TaskIdentityForm.
 */
package com.ralreza.web.actions.task.identity;

import com.ralreza.server.process.task.ProcessType;
import com.ralreza.web.actions.AbstractTaskAction;
import com.ralreza.web.actions.TaskListGroupAction;
import com.ralreza.web.forms.TaskIdentityForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import java.util.Arrays;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public final class ResponseTaskListGroupNameStep
    extends AbstractStep
{
    /**
     * Eagerly created and final, so every wizard shares this one instance with no locking in
     * getInstance.
     */
    private static final ResponseTaskListGroupNameStep INSTANCE = new ResponseTaskListGroupNameStep();
    
    
    private ResponseTaskListGroupNameStep()
    {
    }
    
    
    public static final ResponseTaskListGroupNameStep getInstance()
    {
        return INSTANCE;
    }
    
    
    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
    
    
    public String getPath()
    {
        return "taskIdentityResponseTaskListGroupNameStep.jsp";
    }
    
    
    public String getStepName()
    {
        return "ResponseTaskListGroupNameStep";
    }
    
    
    public void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();
        // The dropdown is rebuilt each time the step is shown, so groups added since the last
        // visit appear.
        form.setTaskListGroupDropdown(TaskListGroupAction.getTaskListGroupDropdown());
    }
    
    
    public void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();
        // Both values come straight from the form and are handed to isCircularReference without
        // any null or empty check here.
        String responseGroupName = form.getResponseTaskListGroupName();
        String taskListReferenceName = form.getTaskListReferenceName();
        
        // The response group is checked against the task list reference. On a cycle, the error is
        // attached to the responseTaskListGroupName field, which keeps the wizard on this step.
        if (AbstractTaskAction.isCircularReference(ProcessType.TASK_LIST_GROUP, responseGroupName, taskListReferenceName))
        {
            errors.add("responseTaskListGroupName", new ActionMessage("common.error.circularReference"));
        }
    }
    
    
    public Selection createSelection(AbstractWizard wizard)
    {
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();
        
        // Unlike DecryptPolicyStep, the group name is passed as-is, with no substitution of an
        // empty string for null.
        return new Selection(this, "taskIdentity.responseTaskListGroupName", "common.msg",
                             form.getResponseTaskListGroupName());
    }
    
    
    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        TaskIdentityForm form = (TaskIdentityForm)wizard.getActionForm();
        String identMech = form.getIdentityMechanism();
        // UserNameFieldStep is the default successor, used when neither skip condition holds.
        AbstractStep next = UserNameFieldStep.getInstance();
        
        // The scope is split on single spaces and matched as a whole token. "openid profile"
        // yields ["openid","profile"] and matches, while "openidx" does not match.
        if ("oauthSso".equals(identMech) &&
            Arrays.asList(form.getOauthScope().split(" ")).contains("openid")) {
            // Asking UserNameFieldStep for its own successor skips the user-name field step while
            // keeping whatever branching that step applies to the same wizard.
            next = next.getNextStep(wizard);
        } else if (form.isJwtAccessTokens()) {
            // JWT access tokens also skip the user-name field step, whatever the identity
            // mechanism is.
            next = next.getNextStep(wizard);
        }
        
        return next;
    }
}
