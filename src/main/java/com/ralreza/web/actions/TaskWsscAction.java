/*
 * Edits WSSecureConversation tasks through a TaskWsscForm. createTask builds a new task and
 * switches on sign, verify, encrypt or decrypt for each operation that has at least one policy
 * available. populateTask copies the task into the form and shows the time-to-live in whole
 * minutes. saveTask copies the form back, storing each policy only while its operation is enabled
 * and requiring a positive whole number of minutes, then calls the superclass save. The four
 * policy dropdowns are loaded once per form and sorted by display name.
 */
package com.ralreza.web.actions;

import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.process.task.WSSecureConversation;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.TaskWsscForm;
import com.ralreza.web.forms.XmlChooserForm;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Action class for {@link TaskWsscForm} for editing {@link WSSecureConversation} tasks.
 *
 */
public final class TaskWsscAction extends AbstractTaskAction {

    protected AbstractTask createTask(TaskForm taskForm, ActionErrors errors)   {

        TaskWsscForm form = (TaskWsscForm) taskForm;

        WSSecureConversation asst = new WSSecureConversation();
        // This must run before the size checks below, because they read the dropdown lists it
        // fills.
        populateDropdowns(form);
        if (form.getSigPolicyDropdown().size() > 0) {
            asst.setSign(true);
        }

        if (form.getVerPolicyDropdown().size() > 0) {
            asst.setVerify(true);
        }

        if (form.getEncPolicyDropdown().size() > 0) {
            asst.setEncrypt(true);
        }

        if (form.getDecPolicyDropdown().size() > 0) {
            asst.setDecrypt(true);
        }



        return asst;
    }

    public void populateTask (TaskForm fm, ActionErrors errors, HttpServletRequest request, AbstractTask task) {
        TaskWsscForm form = (TaskWsscForm)fm;
        WSSecureConversation asst = (WSSecureConversation)task;
        if (asst != null) {
            form.setSender(asst.isSender());
            form.setSign(asst.isSign());
            form.setSignPolicy(asst.getSignPolicy());
            form.setVerify(asst.isVerify());
            form.setVerifyPolicy(asst.getVerifyPolicy());
            form.setAllowXpathAndXslt(asst.isAllowXpathAndXslt());
            form.setEncrypt(asst.isEncrypt());
            form.setEncryptPolicy(asst.getEncryptPolicy());
            form.setDecrypt(asst.isDecrypt());
            form.setDecryptPolicy(asst.getDecryptPolicy());

            // The conversion truncates: 90 seconds shows as "1", and saving that value stores 60
            // seconds.
            form.setTimeToLiveMins(Long.toString(TimeUnit.SECONDS.toMinutes(asst.getTimeToLiveSecs())));
            form.setBsp11Compliant(asst.isBsp11Compliant());

            populateDropdowns(form);
        }
    }

    private static void populateDropdowns( TaskWsscForm form) {
         // A null signature dropdown is the only guard for all four lists, so the lists are built
         // once for each form instance.
         if (null == form.getSigPolicyDropdown()) {

            SecurityPolicyManager manager = SecurityPolicyManager.getInstance();

            List signPolicies = TaskSignAction.getDropdown(manager.getSignaturePolicies());
            List verPolicies = TaskVerifyAction.getDropdown(manager.getVerificationPolicies());
            List encPolicies = TaskEncryptAction.getDropdown(manager.getEncryptionPolicies());
            List decPolicies = TaskDecryptAction.getDropdown(manager.getDecryptionPolicies());

            WebUtils.sortByProperty(signPolicies, XmlChooserForm.Policy.class, "displayName", true);
            WebUtils.sortByProperty(verPolicies, XmlChooserForm.Policy.class, "displayName", true);
            WebUtils.sortByProperty(encPolicies, XmlChooserForm.Policy.class, "displayName", true);
            WebUtils.sortByProperty(decPolicies, XmlChooserForm.Policy.class, "displayName", true);

            form.setSigPolicyDropdown(signPolicies);
            form.setVerPolicyDropdown(verPolicies);
            form.setEncPolicyDropdown(encPolicies);
            form.setDecPolicyDropdown(decPolicies);
        }
    }

    public void saveTask(TaskForm fm, ActionErrors errors, HttpServletRequest request, TaskList tl, AbstractTask task) throws Exception {
        TaskWsscForm form = (TaskWsscForm) fm;
        WSSecureConversation asst = (WSSecureConversation)task;
        if (asst != null) {
            asst.setSender(form.isSender());
            asst.setSign(form.isSign());
            // A policy is stored only when its operation is enabled; turning the operation off
            // leaves the previous policy on the task.
            if (asst.isSign()) asst.setSignPolicy(form.getSignPolicy());
            asst.setVerify(form.isVerify());
            if (asst.isVerify()) {
                asst.setVerifyPolicy(form.getVerifyPolicy());
                // The XPath/XSLT permission belongs to verification and is only saved while verify
                // is enabled.
                asst.setAllowXpathAndXslt(form.isAllowXpathAndXslt());
            }
            asst.setEncrypt(form.isEncrypt());
            if (asst.isEncrypt()) asst.setEncryptPolicy(form.getEncryptPolicy());
            asst.setDecrypt(form.isDecrypt());
            if (asst.isDecrypt()) asst.setDecryptPolicy(form.getDecryptPolicy());

            try {
                // The minutes must parse as an int and be above zero: "5" is stored as 300
                // seconds, while "0", "-3" and "abc" each add the same error and keep the previous
                // time-to-live.
                int ttlMins = Integer.parseInt(form.getTimeToLiveMins());
                if (ttlMins <= 0) {
                    errors.add("timeToLiveMins", new ActionMessage("common.error.positiveInt"));
                } else {
                    asst.setTimeToLiveSecs((int) TimeUnit.MINUTES.toSeconds(ttlMins));
                }
            } catch (NumberFormatException e) {
                errors.add("timeToLiveMins", new ActionMessage("common.error.positiveInt"));
            }

            asst.setBsp11Compliant(form.isBsp11Compliant());

        }
        // The superclass save runs even when the time-to-live was rejected.
        super.saveTask(form, errors, request, tl, task);
    }

}
