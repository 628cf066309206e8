/*
 * SAML task wizard step that asks whether the Format attribute goes into the assertion. The
 * summary shows 0 or 1 depending on the form's useFormat flag. The next step depends on the form's
 * format string: "email" leads to EmailStep, "x509" to X509Step, "transient" to StatementStep, and
 * any other value to UnspecifiedStep. Each target step is a lazily created singleton.
 */
package com.ralreza.web.actions.task.saml;

import com.ralreza.web.forms.TaskSamlForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import org.apache.struts.action.ActionErrors;

/**
 * Determines whether the <Format> attribute in the resulting assertion should
 * be included.
 */
public final class IncludeFormatStep
    extends AbstractStep
{
    /**
     * Lazily created; getInstance is synchronized so concurrent first calls see a single instance.
     */
    private static IncludeFormatStep instance;


    private IncludeFormatStep()
    {
    }


    public synchronized static IncludeFormatStep getInstance()
    {
        if (instance == null)
        {
            instance = new IncludeFormatStep();
        }
        return instance;
    }


    public String getStepName()
    {
        return "IncludeFormatStep";
    }


    public String getPath()
    {
        return "taskSamlIncludeFormatStep.jsp";
    }


    public void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    public void submitForm(AbstractWizard wizard, ActionErrors errors)
    {
    }


    public Selection createSelection(AbstractWizard wizard)
    {
        TaskSamlForm form = (TaskSamlForm)wizard.getActionForm();
        int summaryIndex = 0;
        // Summary index 1 means the Format attribute is included and 0 means it is left out.
        if (form.isUseFormat())
        {
            summaryIndex = 1;
        }

        return new Selection(this,
                             "taskSaml.includeFormat",
                             "taskSaml.includeFormatSummary",
                             new Integer(summaryIndex));
    }


    public AbstractStep getNextStep(AbstractWizard wizard)
    {
        TaskSamlForm form = (TaskSamlForm)wizard.getActionForm();
        // The branch uses the format value alone; the useFormat flag shown in the summary plays no
        // part in choosing the next step.
        String value = form.getFormat();

        AbstractStep step = null;
        // The constants are compared first, so a null format does not throw and falls through to
        // UnspecifiedStep.
        if ("email".equals(value))
        {
            step = EmailStep.getInstance();
        }
        else if ("x509".equals(value))
        {
            step = X509Step.getInstance();
        }
        else if ("transient".equals(value))
        {
            // A transient format goes straight to the statement step, with no identifier step in
            // between.
            step = StatementStep.getInstance();
        }
        else
        {
            // This also catches null and any unrecognized format string.
            step = UnspecifiedStep.getInstance();
        }

        return step;
    }


    public void editedSelectionHandler(EditedSelectionEvent event)
    {
    }
}
