/*
 * Defines the SAML wizard step for the X509 identifier. Before the page is shown, populateForm
 * fills the form's certificate list with the trusted certificate names from PKIManager, sorted.
 * The summary is index 1 with the chosen alias for a "static" token configuration, and otherwise
 * index 0 with an empty alias. StatementStep always follows, and the instance is created lazily
 * under the class lock.
 */
package com.ralreza.web.actions.task.saml;

import com.ralreza.server.security.pki.PKIManager;
import com.ralreza.web.forms.TaskSamlForm;
import com.ralreza.web.wizard.AbstractStep;
import com.ralreza.web.wizard.AbstractWizard;
import com.ralreza.web.wizard.EditedSelectionEvent;
import com.ralreza.web.wizard.Selection;

import java.util.Arrays;

import org.apache.struts.action.ActionErrors;

/**
 * Identifies the task's X509 identifier: taken from the request, or with a "static" token
 * configuration from the chosen trusted certificate.
 */
public final class X509Step
    extends AbstractStep
{
    /**
     * Created on first use under the class lock in getInstance.
     */
    private static X509Step instance;


    private X509Step()
    {
    }


    /**
     * Synchronized, so concurrent first calls share one instance.
     */
    public synchronized static X509Step getInstance()
    {
        if (instance == null)
        {
            instance = new X509Step();
        }
        return instance;
    }


    public String getStepName()
    {
        return "X509Step";
    }


    public String getPath()
    {
        return "taskSamlX509Step.jsp";
    }


    public void populateForm(AbstractWizard wizard, ActionErrors errors)
    {
        TaskSamlForm form = (TaskSamlForm)wizard.getActionForm();

        // populate certificate dropdown
        String[] certificates = PKIManager.getInstance().getFSTrustedX509CertificateNames();
        // Sorts the returned array in place, then wraps it with Arrays.asList, so the form's list
        // is backed by that sorted array rather than a copy.
        Arrays.sort(certificates);
        form.setCertificates(Arrays.asList(certificates));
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
        // Compared with "static".equals, so a null configuration simply takes the index 0 path.
        String tokenConf = form.getTokenConfiguration();

        String certAlias = "";
        int index = 0;
        // As on EmailStep, only "static" names a fixed identifier: summary index 1 with the chosen
        // certificate. Every other value gives index 0 with an empty name.
        if ("static".equals(tokenConf))
        {
            index = 1;
            // The alias is used as the form holds it.
            certAlias = form.getCertAlias();
        }

        // Example: "static" with an alias chosen gives arguments 1 and that alias; any other
        // value, or null, gives 0 and "".
        return new Selection(this,
                             "taskSaml.X509Identification",
                             "taskSaml.x509Summary",
                             new Integer(index),
                             certAlias);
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
