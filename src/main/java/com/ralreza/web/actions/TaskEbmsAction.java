/*
 * Maps an ebMS task to and from its edit form: identity, CPA, service and action fields,
 * reliability flags, the async network target, message expiry and per-role security settings.
 * populateTask copies every task property into the form and fills the signature, verification,
 * encryption, decryption and remote-policy dropdowns. saveTask reads the form back in. Required
 * fields and the time-to-live are checked only when the task acts as sender, and the security
 * flags are read from the sender-side or receiver-side form fields depending on that role. The
 * base class save runs last in every case.
 */
package com.ralreza.web.actions;

import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.process.task.AbstractTask;
import com.ralreza.server.process.task.Ebms;
import com.ralreza.server.process.task.TaskList;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.TaskEbmsForm;
import com.ralreza.web.forms.TaskForm;
import com.ralreza.web.forms.XmlChooserForm;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

public final class TaskEbmsAction extends AbstractTaskAction {

	@Override
	protected AbstractTask createTask(TaskForm taskForm, ActionErrors errors) {
		return new Ebms();
	}
	
	@Override
	public void populateTask(TaskForm form, ActionErrors errors, HttpServletRequest req, AbstractTask task) throws Exception {
		TaskEbmsForm ebmsForm = (TaskEbmsForm)form;
		Ebms ebms = (Ebms)task;
		if (ebms != null) {
			ebmsForm.setSender(ebms.isSender());
			ebmsForm.setLocalId(ebms.getLocalId());
			ebmsForm.setLocalIdType(ebms.getLocalIdType());
			ebmsForm.setLocalRole(ebms.getLocalRole());
			ebmsForm.setRemoteId(ebms.getRemoteId());
			ebmsForm.setRemoteIdType(ebms.getRemoteIdType());
			ebmsForm.setRemoteRole(ebms.getRemoteRole());
			ebmsForm.setCpaId(ebms.getCpaId());
			ebmsForm.setService(ebms.getService());
			ebmsForm.setServiceType(ebms.getServiceType());
			ebmsForm.setEbmsAction(ebms.getAction());
			ebmsForm.setAcknowledgment(ebms.isAcknowledgment());
			ebmsForm.setDuplicateElimination(ebms.isDuplicateElimination());
			ebmsForm.setSyncReply(ebms.isSyncReply());			
			
			ebmsForm.setAsyncRemotePolicy( ebms.getAsyncRemotePolicyName());
			ebmsForm.setAsyncRemotePath( ebms.getAsyncRemotePath());
			
			ebmsForm.setSign(ebms.isSign());
			ebmsForm.setSignPolicy(ebms.getSignPolicy());
			ebmsForm.setEncrypt(ebms.isEncrypt());
			ebmsForm.setEncryptPolicy(ebms.getEncryptPolicy());
			// The MDN verify fields read the task's single verify flag and policy, and the MDN
			// sign fields below read its single sign flag and policy. The task stores one sign
			// setting and one verify setting whose meaning depends on the role.
			ebmsForm.setVerifyMdn(ebms.isVerify());
			ebmsForm.setVerifyMdnPolicy(ebms.getVerifyPolicy());

			ebmsForm.setDecrypt(ebms.isDecrypt());
			ebmsForm.setDecryptPolicy(ebms.getDecryptPolicy());
			ebmsForm.setVerify(ebms.isVerify());
			ebmsForm.setVerifyPolicy(ebms.getVerifyPolicy());
			ebmsForm.setSignMdn(ebms.isSign());
			ebmsForm.setSignMdnPolicy(ebms.getSignPolicy());
			
			ebmsForm.setExpires( ebms.isExpires());
			// The stored milliseconds are turned into whole minutes, truncating any remainder:
			// 90000 ms is shown as "1".
			ebmsForm.setTimeToLiveMins( Long.toString(TimeUnit.MILLISECONDS.toMinutes( ebms.getTimeToLiveMillis())));
			populateDropdowns(ebmsForm, req);
		}
	}

	/**
	 * Reuses the public static dropdown builders of the sign, verify, encrypt and decrypt actions.
	 * Each list is sorted ascending by display name before it is set on the form.
	 */
	protected void populateDropdowns(TaskEbmsForm form, HttpServletRequest req) {
		SecurityPolicyManager mgr = SecurityPolicyManager.getInstance();
		List<XmlChooserForm.Policy> staPol = TaskSignAction.getDropdown(mgr.getSignaturePolicies());
		List<XmlChooserForm.Policy> verPol = TaskVerifyAction.getDropdown(mgr.getVerificationPolicies());
		List<XmlChooserForm.Policy> encPol = TaskEncryptAction.getDropdown(mgr.getEncryptionPolicies());
		List<XmlChooserForm.Policy> decPol = TaskDecryptAction.getDropdown(mgr.getDecryptionPolicies());
		WebUtils.sortByProperty(staPol, XmlChooserForm.Policy.class, "displayName", true);
		WebUtils.sortByProperty(verPol, XmlChooserForm.Policy.class, "displayName", true);
		WebUtils.sortByProperty(encPol, XmlChooserForm.Policy.class, "displayName", true);
		WebUtils.sortByProperty(decPol, XmlChooserForm.Policy.class, "displayName", true);
		form.setSigPolicyDropdown(staPol);
		form.setVerPolicyDropdown(verPol);
		form.setEncPolicyDropdown(encPol);
		form.setDecPolicyDropdown(decPol);

		List<UiAbstractRemotePolicy> remoteList = getRemotePolicies(req);
		form.setRemotePolicyList(remoteList);
	}
	
	/**
	 * Wraps every remote policy known to the communication manager in its UI object. The cast
	 * relies on the factory returning a UiAbstractRemotePolicy for these policies.
	 */
	public static List<UiAbstractRemotePolicy> getRemotePolicies( HttpServletRequest req) {

		AbstractRemotePolicy[] remotePolicies = CommunicationManager.getInstance().listPoliciesOfType(AbstractRemotePolicy.class);
		List<UiAbstractRemotePolicy> list = new ArrayList<UiAbstractRemotePolicy>();
		for( AbstractRemotePolicy remotePolicy : remotePolicies) {
			list.add( (UiAbstractRemotePolicy) UiManagedObjectFactory.createUiManagedObject( remotePolicy));

		}
		return list;
	}	


	@Override
	public void saveTask(TaskForm form, ActionErrors errors, HttpServletRequest req, TaskList taskList, AbstractTask task) throws Exception {
		TaskEbmsForm ebmsForm = (TaskEbmsForm)form;
		Ebms ebms = (Ebms)task;
		if (ebms != null) {
			boolean sender = ebmsForm.isSender();
			String localId = ebmsForm.getLocalId();
			String localIdType = ebmsForm.getLocalIdType();
			String remoteId = ebmsForm.getRemoteId();
			String remoteIdType = ebmsForm.getRemoteIdType();
			String cipaId = ebmsForm.getCpaId();
			String service = ebmsForm.getService();
			String ebmsAction = ebmsForm.getEbmsAction();

			ebms.setSender(sender);
			// Each identity and routing field is required only for a sender. A missing value
			// records an error keyed by field name and skips the setter, so the task keeps its
			// previous value. A receiver stores whatever the form holds, empty values included.
			if (sender && StringUtils.isEmpty(localId)) {
				errors.add("localId", new ActionMessage("common.error.required"));
			}
			else {
				ebms.setLocalId(localId);
			}
			if (sender && StringUtils.isEmpty(localIdType)) {
				errors.add("localIdType", new ActionMessage("common.error.required"));
			}
			else {
				ebms.setLocalIdType(localIdType);
			}
			if (sender && StringUtils.isEmpty(remoteId)) {
				errors.add("remoteId", new ActionMessage("common.error.required"));
			}
			else {
				ebms.setRemoteId(remoteId);
			}
			if (sender && StringUtils.isEmpty(remoteIdType)) {
				errors.add("remoteIdType", new ActionMessage("common.error.required"));
			}
			else {
				ebms.setRemoteIdType(remoteIdType);
			}
			if (sender && StringUtils.isEmpty(cipaId)) {
				errors.add("cpaId", new ActionMessage("common.error.required"));
			}
			else {
				ebms.setCpaId(cipaId);
			}
			if (sender && StringUtils.isEmpty(service)) {
				errors.add("service", new ActionMessage("common.error.required"));
			}
			else {
				ebms.setService(service);
			}
			if (sender && StringUtils.isEmpty(ebmsAction)) {
				// The error key is "action", while the form property is named ebmsAction.
				errors.add("action", new ActionMessage("common.error.required"));
			}
			else {
				ebms.setAction(ebmsAction);
			}
			
			// The expires flag is stored for both roles, but the time-to-live is parsed only for a
			// sender with expiry switched on.
			ebms.setExpires( ebmsForm.isExpires());
			if( sender && ebmsForm.isExpires()) {
    			try {
    				// A value of "5" becomes 300000 ms. A value of "0", "-3" or "abc" records a
    				// positiveInt error and leaves the task's existing time-to-live unchanged.
    				long l = Long.parseLong( ebmsForm.getTimeToLiveMins());
    				if( l <= 0) {
    					errors.add("timeToLiveMins", new ActionMessage("common.error.positiveInt"));
    				}
    				else {
    					ebms.setTimeToLiveMillis(TimeUnit.MINUTES.toMillis( l));
    				}
    			}
    			catch( NumberFormatException e) {
    				errors.add("timeToLiveMins", new ActionMessage("common.error.positiveInt"));
    			}
			}
			
			// Advanced properties
			ebms.setLocalRole(ebmsForm.getLocalRole());
			// The advanced properties are copied for both roles with no validation.
			ebms.setRemoteRole(ebmsForm.getRemoteRole());
			ebms.setServiceType(ebmsForm.getServiceType());
			ebms.setAcknowledgment(ebmsForm.isAcknowledgment());
			ebms.setDuplicateElimination(ebmsForm.isDuplicateElimination());
			ebms.setSyncReply(ebmsForm.isSyncReply());			
			
			//Network Settings
			ebms.setAsyncRemotePolicyName( ebmsForm.getAsyncRemotePolicy());
			// The async network target is stored as the policy name and path strings taken from
			// the form.
			ebms.setAsyncRemotePath( ebmsForm.getAsyncRemotePath());
			
			// Security Properties
			// Send Message Properties
			if( sender) {
    			// For a sender, the outgoing sign and encrypt flags and the MDN verify flag are
    			// taken from the form. A policy name is copied only when its flag is on, so
    			// clearing a flag leaves the old policy name on the task.
    			ebms.setSign( ebmsForm.isSign());
    			if( ebms.isSign()) {
    				ebms.setSignPolicy( ebmsForm.getSignPolicy());
    			}
    			ebms.setEncrypt( ebmsForm.isEncrypt());
    			if( ebms.isEncrypt()) {
    				ebms.setEncryptPolicy( ebmsForm.getEncryptPolicy());
    			}
    			ebms.setVerify( ebmsForm.isVerifyMdn());
    			if( ebms.isVerify()) {
    				ebms.setVerifyPolicy( ebmsForm.getVerifyMdnPolicy());
    			}
			}
			// Receive Message Properties
			else {
    			// For a receiver, the decrypt, verify and MDN sign flags are written into the same
    			// sign and verify task properties that the sender branch uses.
    			ebms.setDecrypt( ebmsForm.isDecrypt());
    			if( ebms.isDecrypt()) {
    				ebms.setDecryptPolicy( ebmsForm.getDecryptPolicy());
    			}
    			ebms.setVerify( ebmsForm.isVerify());
    			if( ebms.isVerify()) {
    				ebms.setVerifyPolicy( ebmsForm.getVerifyPolicy());
    			}
    			ebms.setSign( ebmsForm.isSignMdn());
    			if( ebms.isSign()) {
    				ebms.setSignPolicy( ebmsForm.getSignMdnPolicy());
    			}
			}
			
    		
		}
		// Called even after validation errors were added above, and also when the task is null.
		super.saveTask(form, errors, req, taskList, task);
	}

}
