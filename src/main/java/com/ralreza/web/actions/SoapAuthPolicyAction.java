/*
 * Edits a single SOAP authentication policy. execute dispatches on the mapping parameter: "new"
 * fills the form from a fresh policy with defaults, and "save"/"apply" build, validate and add or
 * modify the policy. "test" only builds it so conversion errors are reported, and anything else
 * loads the policy named by the form's reference name. Every path then rebuilds the dropdowns.
 * When no remote policy exists, a message page is returned instead of the form. getSoapAuthPolicy
 * and populateForm map form to policy and back, with the cache timeout kept in minutes on the form
 * and in milliseconds on the policy.
 */
package com.ralreza.web.actions;

import com.ralreza.auth.soap.SoapAuthManager;
import com.ralreza.auth.soap.SoapAuthPolicy;
import com.ralreza.server.ValidationException;
import com.ralreza.server.listener.AbstractRemotePolicy;
import com.ralreza.server.listener.CommunicationManager;
import com.ralreza.server.process.task.ProcessType;
import com.ralreza.server.process.webservice.sts.StsPolicy;
import com.ralreza.server.security.DecryptionPolicy;
import com.ralreza.server.security.SecurityPolicyManager;
import com.ralreza.server.security.SignaturePolicy;
import com.ralreza.server.security.VerificationPolicy;
import com.ralreza.server.security.access.AccessManager;
import com.ralreza.util.Pair;
import com.ralreza.util.StringUtils;
import com.ralreza.web.WebUtils;
import com.ralreza.web.forms.SoapAuthPolicyForm;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;
import com.ralreza.web.uiobjects.UiManagedObjectFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;

public final class SoapAuthPolicyAction extends AuthPolicyAction {

    @Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
		ActionErrors errors = WebUtils.getOrCreateErrors(request);
		ActionMessages messages = WebUtils.getOrCreateMessages(request);
		SoapAuthManager mgr = SoapAuthManager.getInstance();
		SoapAuthPolicyForm polform = (SoapAuthPolicyForm)form;
		String refname = polform.getReferenceName();

        String action = mapping.getParameter();
        // "success" redisplays the form; it becomes "savesuccess" only when a save left errors
        // empty.
        String forward = "success";

		if ("new".equals(action)) {
			polform.setNewForm(true);
			populateForm(polform, createSoapAuthPolicy());
        } else if ("save".equals(action)||"apply".equals(action)) {
			save(polform, mgr, errors, messages);
			if (errors.isEmpty()) {
				forward = "savesuccess";
			}
		} else if ("test".equals(action)) {
			test(polform, mgr, errors);
		} else {
			populateForm(polform, mgr.getSoapAuthPolicy(refname));
		}

		// Runs after every branch, failed saves included, so the redisplayed form always has its
		// option lists.
		populateDropdowns(polform);

		// Checked after populateDropdowns, which fills this list; with no remote policies the user
		// gets a message linking back to showSoapAuthList.do.
		if (polform.getRemotePolicyList().isEmpty()) {
			return WebUtils.message(request, "soapAuthList.title", "showSoapAuthList.do", null, "soapAuthPolicy.message.noRemotePolicies", null, mapping);
		}

		return WebUtils.findForward(request, mapping, forward, errors);
	}

	/**
	 * New-policy defaults: signing is preset only if at least one signature policy exists, and
	 * signature-required only if a verification policy exists. Issuer and audience checks are on
	 * and the compatibility flag is off.
	 */
	private static SoapAuthPolicy createSoapAuthPolicy() {
		SoapAuthPolicy pol = new SoapAuthPolicy();
		SecurityPolicyManager spmgr = SecurityPolicyManager.getInstance();
		if (spmgr.getSignaturePolicies().length > 0) {
			pol.setSign(true);
		}
		pol.setForum6Compatible(false);
		pol.setCheckIssuer(true);
		pol.setCheckAudience(true);
		if (spmgr.getVerificationPolicies().length > 0) {
			pol.setSignatureRequired(true);
		}
		return pol;
	}

	/**
	 * Builds the policy only for the errors its conversion reports; the result is discarded and
	 * nothing is stored.
	 */
	private static void test(SoapAuthPolicyForm form, SoapAuthManager mgr, ActionErrors errors) {
		getSoapAuthPolicy(form, mgr, errors);
	}

	private static void save(SoapAuthPolicyForm form, SoapAuthManager mgr, ActionErrors errors, ActionMessages messages) {
		// Built first, so errors raised while copying fields (display name, reference name, cache
		// timeout) are already collected before the field checks below.
		SoapAuthPolicy pol = getSoapAuthPolicy(form, mgr, errors);
		String cookiename = form.getCookieName();
		// Display name and remote path share a limit of 128 characters; a 129-character name gets
		// common.error.length with arguments 0 and 128.
		int max = MAX_LENGTH;

        if (StringUtils.isEmpty(form.getDisplayName())) {
			errors.add("displayName", new ActionMessage("common.error.required"));
		} else if ( form.getDisplayName().length() > max ) {
            Object[] args = {0, max};
            errors.add("displayName", new ActionMessage("common.error.length", args));
        }
		if (StringUtils.isEmpty(form.getRemotePath())) {
			errors.add("remotePath", new ActionMessage("common.error.required"));
		} else if ( form.getRemotePath().length() > max ) {
			Object[] args = {0, max};
			errors.add("remotePath", new ActionMessage("common.error.length", args));
		}
		if (StringUtils.isEmpty(form.getRemotePolicyName())) {
			errors.add("remotePolicyName", new ActionMessage("common.error.required"));
		}
		if (StringUtils.isEmpty(form.getAppliesTo())) {
			errors.add("appliesTo", new ActionMessage("common.error.required"));
		} else {
			try {
				// The parsed URI is not kept; only a URISyntaxException matters, and it is
				// reported against appliesTo.
				new URI(form.getAppliesTo()); //just to make sure it can be parsed
			} catch (URISyntaxException e) {
				WebUtils.addError(errors, "appliesTo", e);
			}
		}
		if (StringUtils.isEmpty(form.getTokenType())) {
			errors.add("tokenType", new ActionMessage("common.error.required"));
		}
		// Each policy name is required only when the feature it serves is switched on.
		if (form.isSign() && StringUtils.isEmpty(form.getSignaturePolicyName())) {
			errors.add("signaturePolicyName", new ActionMessage("common.error.required"));
		}
		if (form.isSignatureRequired() && StringUtils.isEmpty(form.getVerificationPolicyName())) {
			errors.add("verificationPolicyName", new ActionMessage("common.error.required"));
		}
		if (form.isEncryptionRequired() && StringUtils.isEmpty(form.getDecryptionPolicyName())) {
			errors.add("decryptionPolicyName", new ActionMessage("common.error.required"));
		}
		if (StringUtils.isEmpty(cookiename)) {
			errors.add("cookieName", new ActionMessage("common.error.required"));
		}
		
		// errors also holds anything added by getSoapAuthPolicy, so a failure there blocks the
		// save as well.
		if (errors.isEmpty()) {
			try {
				// A new policy is stored enabled, and newForm is cleared so that a later apply on
				// the same form modifies rather than adds again.
				if (form.isNewForm()) {
					pol.setEnabled(true);
					mgr.addSoapAuthPolicy(pol);
					form.setNewForm(false);
				} else {
					mgr.modifySoapAuthPolicy(pol);
				}
				messages.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("soapAuthPolicy.saveSucceeded"));
				// Refills the form from the stored policy, e.g. turning the cache timeout back
				// into minutes.
				populateForm(form, pol);
			} catch (Exception e) {
				WebUtils.addError(errors, e);
			}
		}
	}

	/**
	 * Copies the form onto a policy: a new instance for a new form, otherwise the one the manager
	 * returns for the form's reference name. A ValidationException from the display name and an
	 * out-of-range cache timeout are recorded in errors, not thrown, so the returned policy can be
	 * partly updated.
	 */
	private static SoapAuthPolicy getSoapAuthPolicy(SoapAuthPolicyForm form, SoapAuthManager mgr, ActionErrors errors) {
		long cachetimeout = form.getCacheTimeout();
		SoapAuthPolicy pol;
		if (form.isNewForm()) {
			pol = new SoapAuthPolicy();
		} else {
			pol = mgr.getSoapAuthPolicy(form.getReferenceName());
		}

		try{
			pol.setDisplayName(form.getDisplayName());
		}catch(ValidationException e){
			WebUtils.addError(errors,"displayName",e);
		}

		// Helper from the AuthPolicyAction base; it is given errors to record its own problems.
		setReferenceName( form, errors, pol );

		pol.setRemotePolicyName(form.getRemotePolicyName());
		pol.setRemotePath(form.getRemotePath());
		// Only a super user can change the super-user flag; for anyone else the policy keeps the
		// value it already has.
		if ( AccessManager.getInstance().isCurrentUserSuperUser() ) {
			pol.setSuperUserPolicy(form.isSuperUserPolicy());
		}
		pol.setRestrictMenus(form.isRestrictMenus());
		// The role policy reference is kept only while menus are restricted; otherwise it is set
		// to an empty string.
		if ( pol.isRestrictMenus() ) {
			pol.setRolePolicyReferenceName(form.getRolePolicy());
		} else {
			pol.setRolePolicyReferenceName("");
		}
		pol.setAppliesTo(form.getAppliesTo());
		pol.setTokenType(form.getTokenType());
		pol.setSign(form.isSign());
		pol.setSignaturePolicyName(form.getSignaturePolicyName());
		pol.setCheckIssuer(form.isCheckIssuer());
		// Issuers and audience are copied only when their check is on, so turning a check off
		// leaves the earlier list on the policy.
		if ( pol.isCheckIssuer() )
			pol.setIssuers(form.getIssuer());
		pol.setCheckAudience(form.isCheckAudience());
		if ( pol.isCheckAudience() )
			pol.setAudience(form.getAudience());
		pol.setSignatureRequired(form.isSignatureRequired());
		pol.setVerificationPolicyName(form.getVerificationPolicyName());
		pol.setEncryptionRequired(form.isEncryptionRequired());
		pol.setDecryptionPolicyName(form.getDecryptionPolicyName());
		pol.setRequestProcessName(form.getRequestProcess());
		pol.setResponseProcessName(form.getResponseProcess());
		// Enum.valueOf throws IllegalArgumentException for a name not in ProcessType; nothing here
		// catches it.
		pol.setRequestProcessType(ProcessType.valueOf(form.getRequestProcessType()));
		pol.setResponseProcessType(ProcessType.valueOf(form.getResponseProcessType()));
		// Allowed range is 0 to 120 minutes inclusive; e.g. 30 is stored as 1,800,000 ms. Out of
		// range leaves the policy's timeout as it was.
		if (cachetimeout < 0 || cachetimeout > TimeUnit.HOURS.toMinutes(2)) {
			errors.add("cacheTimeout", new ActionMessage("soapAuthPolicy.error.cacheTimeoutOutOfBounds"));
		} else {
			pol.setCacheTimeout(TimeUnit.MINUTES.toMillis(form.getCacheTimeout()));
		}
		pol.setCookieName(form.getCookieName());
		pol.setForum6Compatible(form.isForum6Compatible());
		pol.setPropagateHostHeader(form.isPropagateHostHeader());
		return pol;
	}

	private static void populateForm(SoapAuthPolicyForm form, SoapAuthPolicy pol) {
		form.setDisplayName(pol.getDisplayName());

		form.setReferenceName(pol.getReferenceName());
		form.setRemotePolicyName(pol.getRemotePolicyName());
		form.setRemotePath(pol.getRemotePath());
		form.setSuperUserPolicy(pol.isSuperUserPolicy());
		form.setRestrictMenus(pol.isRestrictMenus());
		form.setRolePolicy(pol.getRolePolicyReferenceName());
		form.setTokenType(pol.getTokenType());
		form.setAppliesTo(pol.getAppliesTo());
		form.setSign(pol.isSign());
		form.setSignaturePolicyName(pol.getSignaturePolicyName());
		form.setCheckIssuer(pol.isCheckIssuer());
		form.setIssuer(pol.getIssuers());
		form.setCheckAudience(pol.isCheckAudience());
		form.setAudience(pol.getAudience());
		form.setSignatureRequired(pol.isSignatureRequired());
		form.setVerificationPolicyName(pol.getVerificationPolicyName());
		form.setEncryptionRequired(pol.isEncryptionRequired());
		form.setDecryptionPolicyName(pol.getDecryptionPolicyName());
		form.setRequestProcess(pol.getRequestProcessName());
		form.setResponseProcess(pol.getResponseProcessName());
		form.setRequestProcessType(pol.getRequestProcessType().name());
		form.setResponseProcessType(pol.getResponseProcessType().name());
		// Converting back truncates to whole minutes, so 90,000 ms shows as 1.
		form.setCacheTimeout(TimeUnit.MILLISECONDS.toMinutes(pol.getCacheTimeout()));
		form.setCookieName(pol.getCookieName());
		form.setForum6Compatible(pol.isForum6Compatible());
		form.setPropagateHostHeader(pol.isPropagateHostHeader());
	}

	/**
	 * Wraps every AbstractRemotePolicy known to CommunicationManager in its UI object through the
	 * factory, cast to UiAbstractRemotePolicy.
	 */
	public static List<UiAbstractRemotePolicy> getRemotePolicies() {
		AbstractRemotePolicy[] pols = CommunicationManager.getInstance().listPoliciesOfType(AbstractRemotePolicy.class);
		List<UiAbstractRemotePolicy> l = new ArrayList<UiAbstractRemotePolicy>();
		for (AbstractRemotePolicy pol : pols ) {
			l.add((UiAbstractRemotePolicy) UiManagedObjectFactory.createUiManagedObject(pol));
		}
		return l;
	}

	public static List<Pair<String, String>> getRolePolicies() {
		return WebUtils.getDropdown(AccessManager.getInstance().getRolePolicies());
	}

	private static void populateDropdowns(SoapAuthPolicyForm form) {
		List<Pair<String, String>> tokenTypes = new ArrayList<Pair<String, String>>();
		SecurityPolicyManager secmgr = SecurityPolicyManager.getInstance();
		SignaturePolicy[] sigpols = secmgr.getSignaturePolicies();
		VerificationPolicy[] verpols = secmgr.getVerificationPolicies();
		DecryptionPolicy[] decpols = secmgr.getDecryptionPolicies();

		// SAML 1.1 is listed first and SAML 2.0 last; a stored custom URI is put between them so
		// the current value stays selectable, e.g. "urn:x" gives SAML 1.1, urn:x, SAML 2.0.
		String chosen = form.getTokenType();
		String saml11 = StsPolicy.TokenType.SAML11.getUri();
		String saml20 = StsPolicy.TokenType.SAML20.getUri();

		form.setRolePolicies(getRolePolicies());
		form.setRemotePolicyList(getRemotePolicies());

		tokenTypes.add(new Pair<String, String>(saml11, saml11));
		if (!StringUtils.isEmpty(chosen) && !saml11.equals(chosen) && !saml20.equals(chosen)) {
			tokenTypes.add(new Pair<String, String>(chosen, chosen));
		}
		tokenTypes.add(new Pair<String, String>(saml20, saml20));

		form.setTokenTypes(tokenTypes);
		// Signature, verification and decryption dropdowns reuse the helpers of the task actions.
		form.setSigPolicyDropdown(TaskSignAction.getDropdown(sigpols));
		form.setVerPolicyDropdown(TaskVerifyAction.getDropdown(verpols));
		form.setDecPolicyDropdown(TaskDecryptAction.getDropdown(decpols));
		form.setTaskListGroupDropdown(TaskListGroupAction.getTaskListGroupDropdown());
	}

	/**
	 * Length limit used by save for the display name and remote path.
	 */
	private static final int MAX_LENGTH = 128;
}
