/*
 * Defines the SAML wizard step for the unspecified identifier. Its summary combines the form's
 * integer value-type code with an attribute name. The name is left empty when the value is the
 * user name. Its populate, submit and edit hooks do nothing, and StatementStep always follows. The
 * instance is created lazily under the class lock.
 */
package com.ralreza.web.actions.task.saml;

import com.ralreza.server.process.task.Saml;
import com.ralreza.web.forms.TaskSamlForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import org.apache.struts.action.ActionErrors;

/**
 * Identifies the task's unspecified identifier: the kind of value the subject carries and, unless
 * that is the user name, the name of the attribute it comes from.
 */
public final class UnspecifiedStep
    extends AbstractStep
{
    /**
     * Created on first use under the class lock in getInstance.
     */
    private static UnspecifiedStep instance;


    private UnspecifiedStep()
    {
    }


    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public synchronized static UnspecifiedStep getInstance()
    {
        if (instance == null)
        {
            instance = new UnspecifiedStep();
        }
        return instance;
    }


    public String getStepName()
    {
        return "UnspecifiedStep";
    }


    public String getPath()
    {
        return "taskSamlUnspecifiedStep.jsp";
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
        TaskSamlForm form = (TaskSamlForm)wizard.getActionForm();
        // The integer code is passed to the summary unchanged, as its first argument.
        int valueType = form.getSubjectAttributeValueType();

        String name = "";
        // As in the task's own display, the attribute name is shown only when the value is not
        // the user name.
        if (valueType != Saml.ATTR_USERNAME)
        {
            // Example: when valueType equals Saml.ATTR_USERNAME the arguments are that code and
            // ""; for any other code they are the code and the form's attribute name.
            name = form.getSubjectAttributeName();
        }

        return new Selection(this,
                             "taskSaml.UnspecifiedIdentification",
                             "taskSaml.unspecifiedSummary",
                             new Integer(valueType),
                             name);
    }


    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        // This step is always followed by StatementStep.
        return StatementStep.getInstance();
    }


    /**
     * Ignores edits to this step's selection.
     */
    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
}
