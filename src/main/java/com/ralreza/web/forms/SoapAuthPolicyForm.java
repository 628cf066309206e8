/*
 * Holds the values of an admin page for a SOAP authentication policy as a Struts form bean. Struts
 * calls reset, then fills the fields through the setters from request parameters, and the page
 * reads them back through the getters. Text fields, the cache timeout and the flags carry the
 * policy's own settings. The list fields carry the choices the page offers in its dropdowns and
 * lists. Only reset has logic. Every other method reads or writes one field with no check,
 * conversion or copy, so a list handed to a setter is the same list a getter later returns.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;
import com.ralreza.web.forms.XmlChooserForm.Policy;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class SoapAuthPolicyForm extends AdminForm {
	/**
	 * Fixed at 1, so adding or removing fields does not change the serialization id; it stays the
	 * same until it is edited by hand.
	 */
	private static final long serialVersionUID = 1L;

	private String _appliesTo;
	private String _audience;
	/**
	 * A long with no unit stated in this class. It defaults to 0 and, unlike the flags, is not
	 * cleared by reset.
	 */
	private long _cacheTimeout;
	private String _cookieName;
	private String _decryptionPolicyName;
	private String _displayName;
	private String _issuer;
	private String _referenceName;
	private String _remotePath;
	/**
	 * Nothing here filters, sorts or copies the UiAbstractRemotePolicy entries, and the field
	 * stays null until setRemotePolicyList is called.
	 */
	private List<UiAbstractRemotePolicy> _remotePolicyList;
	private String _remotePolicyName;
	/**
	 * Request and response each have a process and a process type, held as separate strings; the
	 * form does not check that a process agrees with its type.
	 */
	private String _requestProcess;
	private String _requestProcessType;
	private String _responseProcess;
	private String _responseProcessType;
	/**
	 * Holds one chosen value as text, while _rolePolicies further down holds a list of String
	 * pairs. Nothing in this class ties the chosen value to an entry of that list.
	 */
	private String _rolePolicy;
	private String _signaturePolicyName;
	private String _tokenType;
	private String _verificationPolicyName;
	/**
	 * The ten booleans from here to _superUserPolicy are exactly the fields reset clears, so each
	 * can be driven by a checkbox. A new flag added to this block must also be cleared in reset,
	 * or an unchecked box would keep its previous value.
	 */
	private boolean _checkAudience;
	private boolean _checkIssuer;
	private boolean _encryptionRequired;
	private boolean _forum6Compatible;
	/**
	 * Cleared by reset like the other flags, so it is true only for a request that submits it as
	 * true.
	 */
	private boolean _newForm;
	private boolean _propagateHostHeader;
	private boolean _restrictMenus;
	private boolean _sign;
	private boolean _signatureRequired;
	private boolean _superUserPolicy;
	/**
	 * Both dropdowns use the imported Policy, which is the same XmlChooserForm.Policy type that
	 * _sigPolicyDropdown names in full further down.
	 */
	private List<Policy> _decPolicyDropdown;
	private List<Policy> _verPolicyDropdown;

	public String getAppliesTo() {
		return _appliesTo;
	}

	public void setAppliesTo(String appliesTo) {
		_appliesTo = appliesTo;
	}

	public String getAudience() {
		return _audience;
	}

	public void setAudience(String audience) {
		_audience = audience;
	}

	public long getCacheTimeout() {
		return _cacheTimeout;
	}

	public void setCacheTimeout(long cacheTimeout) {
		_cacheTimeout = cacheTimeout;
	}

	public String getCookieName() {
		return _cookieName;
	}

	public void setCookieName(String cookieName) {
		_cookieName = cookieName;
	}

	public String getDecryptionPolicyName() {
		return _decryptionPolicyName;
	}

	public void setDecryptionPolicyName(String decryptionPolicyName) {
		_decryptionPolicyName = decryptionPolicyName;
	}

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getIssuer() {
		return _issuer;
	}

	public void setIssuer(String issuer) {
		_issuer = issuer;
	}

	public String getReferenceName() {
		return _referenceName;
	}

	public void setReferenceName(String referenceName) {
		_referenceName = referenceName;
	}

	public String getRemotePath() {
		return _remotePath;
	}

	public void setRemotePath(String remotePath) {
		_remotePath = remotePath;
	}

	public List<UiAbstractRemotePolicy> getRemotePolicyList() {
		return _remotePolicyList;
	}

	public void setRemotePolicyList(List<UiAbstractRemotePolicy> remotePolicyList) {
		_remotePolicyList = remotePolicyList;
	}

	public String getRemotePolicyName() {
		return _remotePolicyName;
	}

	public void setRemotePolicyName(String remotePolicyName) {
		_remotePolicyName = remotePolicyName;
	}

	public String getRequestProcess() {
		return _requestProcess;
	}

	public void setRequestProcess(String requestProcess) {
		_requestProcess = requestProcess;
	}

	public String getRequestProcessType() {
		return _requestProcessType;
	}

	public void setRequestProcessType(String requestProcessType) {
		_requestProcessType = requestProcessType;
	}

	public String getResponseProcess() {
		return _responseProcess;
	}

	public void setResponseProcess(String responseProcess) {
		_responseProcess = responseProcess;
	}

	public String getResponseProcessType() {
		return _responseProcessType;
	}

	public void setResponseProcessType(String responseProcessType) {
		_responseProcessType = responseProcessType;
	}

	public String getRolePolicy() {
		return _rolePolicy;
	}

	public void setRolePolicy(String rolePolicy) {
		_rolePolicy = rolePolicy;
	}

	public String getSignaturePolicyName() {
		return _signaturePolicyName;
	}

	public void setSignaturePolicyName(String signaturePolicyName) {
		_signaturePolicyName = signaturePolicyName;
	}

	public String getTokenType() {
		return _tokenType;
	}

	public void setTokenType(String tokenType) {
		_tokenType = tokenType;
	}

	public String getVerificationPolicyName() {
		return _verificationPolicyName;
	}

	public void setVerificationPolicyName(String verificationPolicyName) {
		_verificationPolicyName = verificationPolicyName;
	}

	public boolean isCheckAudience() {
		return _checkAudience;
	}

	public void setCheckAudience(boolean checkAudience) {
		_checkAudience = checkAudience;
	}

	public boolean isCheckIssuer() {
		return _checkIssuer;
	}

	public void setCheckIssuer(boolean checkIssuer) {
		_checkIssuer = checkIssuer;
	}

	public boolean isEncryptionRequired() {
		return _encryptionRequired;
	}

	public void setEncryptionRequired(boolean encryptionRequired) {
		_encryptionRequired = encryptionRequired;
	}

	public boolean isForum6Compatible() {
		return _forum6Compatible;
	}

	public void setForum6Compatible(boolean forum6Compatible) {
		_forum6Compatible = forum6Compatible;
	}

	public boolean isNewForm() {
		return _newForm;
	}

	public void setNewForm(boolean newForm) {
		_newForm = newForm;
	}

	public boolean isPropagateHostHeader() {
		return _propagateHostHeader;
	}

	public void setPropagateHostHeader(boolean propagateHostHeader) {
		_propagateHostHeader = propagateHostHeader;
	}

	public boolean isRestrictMenus() {
		return _restrictMenus;
	}

	public void setRestrictMenus(boolean restrictMenus) {
		_restrictMenus = restrictMenus;
	}

	public boolean isSign() {
		return _sign;
	}

	public void setSign(boolean sign) {
		_sign = sign;
	}

	public boolean isSignatureRequired() {
		return _signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		_signatureRequired = signatureRequired;
	}

	public boolean isSuperUserPolicy() {
		return _superUserPolicy;
	}

	public void setSuperUserPolicy(boolean superUserPolicy) {
		_superUserPolicy = superUserPolicy;
	}

	public List<Policy> getDecPolicyDropdown() {
		return _decPolicyDropdown;
	}

	public void setDecPolicyDropdown(List<Policy> decPolicyDropdown) {
		_decPolicyDropdown = decPolicyDropdown;
	}

	public List<Policy> getVerPolicyDropdown() {
		return _verPolicyDropdown;
	}

	public void setVerPolicyDropdown(List<Policy> verPolicyDropdown) {
		_verPolicyDropdown = verPolicyDropdown;
	}

	/**
	 * This list and the other String pair lists below are only stored and returned; this class
	 * never reads their entries.
	 */
	private List<Pair<String,String>> _rolePolicies;

	public List<Pair<String,String>> getRolePolicies() {
		return _rolePolicies;
	}

	public void setRolePolicies(List<Pair<String,String>> rolePolicies) {
		_rolePolicies = rolePolicies;
	}

	private List<Pair<String,String>> _taskListGroupDropdown;

	public List<Pair<String,String>> getTaskListGroupDropdown() {
		return _taskListGroupDropdown;
	}

	public void setTaskListGroupDropdown(List<Pair<String,String>> taskListGroupDropdown) {
		_taskListGroupDropdown = taskListGroupDropdown;
	}

	private List<Pair<String,String>> _tokenTypes;

	public List<Pair<String,String>> getTokenTypes() {
		return _tokenTypes;
	}

	public void setTokenTypes(List<Pair<String,String>> tokenTypes) {
		_tokenTypes = tokenTypes;
	}

	private List<XmlChooserForm.Policy> _sigPolicyDropdown;

	public List<XmlChooserForm.Policy> getSigPolicyDropdown() {
		return _sigPolicyDropdown;
	}

	public void setSigPolicyDropdown(List<XmlChooserForm.Policy> sigPolicyDropdown) {
		_sigPolicyDropdown = sigPolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Only the boolean fields are cleared. The strings, _cacheTimeout and the lists keep their
		// values, so a parameter absent from a request leaves the earlier value in place.
		_checkAudience = false;
		_checkIssuer = false;
		_encryptionRequired = false;
		_forum6Compatible = false;
		_newForm = false;
		_propagateHostHeader = false;
		_restrictMenus = false;
		_sign = false;
		_signatureRequired = false;
		_superUserPolicy = false;
	}
}
