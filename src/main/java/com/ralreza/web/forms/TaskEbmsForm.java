/*
 * Carries the settings of an ebMS task between its page and the code that reads them: party ids,
 * id types and roles on both sides, service, action, CPA id, time to live and reply options. It
 * also holds a flag plus a policy name for each of sign, verify, encrypt, decrypt, sign MDN and
 * verify MDN. Each policy field has a matching list of choices, and the remote policies have their
 * own list; these lists are set from outside and are not part of what the browser posts. reset
 * clears every boolean flag before binding, while the strings and lists keep their values.
 */
package com.ralreza.web.forms;

import com.ralreza.web.forms.XmlChooserForm.Policy;
import com.ralreza.web.uiobjects.UiAbstractRemotePolicy;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class TaskEbmsForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Strings are bound as posted. Nothing in this form checks that a name is on its list or that
	 * a value is not empty.
	 */
	private String _asyncRemotePath;
	private String _asyncRemotePolicy;
	private String _cpaId;
	private String _decryptPolicy;
	private String _ebmsAction;
	private String _encryptPolicy;
	private String _localId;
	private String _localIdType;
	private String _localRole;
	private String _remoteId;
	private String _remoteIdType;
	private String _remoteRole;
	private String _service;
	private String _serviceType;
	/**
	 * A policy name is kept whether or not its flag is on, because the form does not tie the two
	 * together.
	 */
	private String _signMdnPolicy;
	private String _signPolicy;
	/**
	 * Kept as text, so any input binds without a conversion error; turning it into a number is
	 * left to the code that reads the form.
	 */
	private String _timeToLiveMins;
	private String _verifyMdnPolicy;
	private String _verifyPolicy;
	/**
	 * All eleven flags are set back to false by reset, so after binding each is true only if the
	 * request carried it as true.
	 */
	private boolean _acknowledgment;
	private boolean _decrypt;
	private boolean _duplicateElimination;
	private boolean _encrypt;
	private boolean _expires;
	private boolean _sender;
	private boolean _sign;
	private boolean _signMdn;
	private boolean _syncReply;
	private boolean _verify;
	private boolean _verifyMdn;
	/**
	 * Policy is the nested type of XmlChooserForm. It is imported at the top because this form
	 * extends TaskForm instead of that class.
	 */
	private List<Policy> _decPolicyDropdown;
	private List<Policy> _encPolicyDropdown;
	private List<Policy> _sigPolicyDropdown;
	private List<Policy> _verPolicyDropdown;

	public String getAsyncRemotePath() {
		return _asyncRemotePath;
	}

	public void setAsyncRemotePath(String asyncRemotePath) {
		_asyncRemotePath = asyncRemotePath;
	}

	public String getAsyncRemotePolicy() {
		return _asyncRemotePolicy;
	}

	public void setAsyncRemotePolicy(String asyncRemotePolicy) {
		_asyncRemotePolicy = asyncRemotePolicy;
	}

	public String getCpaId() {
		return _cpaId;
	}

	public void setCpaId(String cpaId) {
		_cpaId = cpaId;
	}

	public String getDecryptPolicy() {
		return _decryptPolicy;
	}

	public void setDecryptPolicy(String decryptPolicy) {
		_decryptPolicy = decryptPolicy;
	}

	public String getEbmsAction() {
		return _ebmsAction;
	}

	public void setEbmsAction(String ebmsAction) {
		_ebmsAction = ebmsAction;
	}

	public String getEncryptPolicy() {
		return _encryptPolicy;
	}

	public void setEncryptPolicy(String encryptPolicy) {
		_encryptPolicy = encryptPolicy;
	}

	public String getLocalId() {
		return _localId;
	}

	public void setLocalId(String localId) {
		_localId = localId;
	}

	public String getLocalIdType() {
		return _localIdType;
	}

	public void setLocalIdType(String localIdType) {
		_localIdType = localIdType;
	}

	public String getLocalRole() {
		return _localRole;
	}

	public void setLocalRole(String localRole) {
		_localRole = localRole;
	}

	public String getRemoteId() {
		return _remoteId;
	}

	public void setRemoteId(String remoteId) {
		_remoteId = remoteId;
	}

	public String getRemoteIdType() {
		return _remoteIdType;
	}

	public void setRemoteIdType(String remoteIdType) {
		_remoteIdType = remoteIdType;
	}

	public String getRemoteRole() {
		return _remoteRole;
	}

	public void setRemoteRole(String remoteRole) {
		_remoteRole = remoteRole;
	}

	public String getService() {
		return _service;
	}

	public void setService(String service) {
		_service = service;
	}

	public String getServiceType() {
		return _serviceType;
	}

	public void setServiceType(String serviceType) {
		_serviceType = serviceType;
	}

	public String getSignMdnPolicy() {
		return _signMdnPolicy;
	}

	public void setSignMdnPolicy(String signMdnPolicy) {
		_signMdnPolicy = signMdnPolicy;
	}

	public String getSignPolicy() {
		return _signPolicy;
	}

	public void setSignPolicy(String signPolicy) {
		_signPolicy = signPolicy;
	}

	public String getTimeToLiveMins() {
		return _timeToLiveMins;
	}

	public void setTimeToLiveMins(String timeToLiveMins) {
		_timeToLiveMins = timeToLiveMins;
	}

	public String getVerifyMdnPolicy() {
		return _verifyMdnPolicy;
	}

	public void setVerifyMdnPolicy(String verifyMdnPolicy) {
		_verifyMdnPolicy = verifyMdnPolicy;
	}

	public String getVerifyPolicy() {
		return _verifyPolicy;
	}

	public void setVerifyPolicy(String verifyPolicy) {
		_verifyPolicy = verifyPolicy;
	}

	public boolean isAcknowledgment() {
		return _acknowledgment;
	}

	public void setAcknowledgment(boolean acknowledgment) {
		_acknowledgment = acknowledgment;
	}

	public boolean isDecrypt() {
		return _decrypt;
	}

	public void setDecrypt(boolean decrypt) {
		_decrypt = decrypt;
	}

	public boolean isDuplicateElimination() {
		return _duplicateElimination;
	}

	public void setDuplicateElimination(boolean duplicateElimination) {
		_duplicateElimination = duplicateElimination;
	}

	public boolean isEncrypt() {
		return _encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		_encrypt = encrypt;
	}

	public boolean isExpires() {
		return _expires;
	}

	public void setExpires(boolean expires) {
		_expires = expires;
	}

	public boolean isSender() {
		return _sender;
	}

	public void setSender(boolean sender) {
		_sender = sender;
	}

	public boolean isSign() {
		return _sign;
	}

	public void setSign(boolean sign) {
		_sign = sign;
	}

	public boolean isSignMdn() {
		return _signMdn;
	}

	public void setSignMdn(boolean signMdn) {
		_signMdn = signMdn;
	}

	public boolean isSyncReply() {
		return _syncReply;
	}

	public void setSyncReply(boolean syncReply) {
		_syncReply = syncReply;
	}

	public boolean isVerify() {
		return _verify;
	}

	public void setVerify(boolean verify) {
		_verify = verify;
	}

	public boolean isVerifyMdn() {
		return _verifyMdn;
	}

	public void setVerifyMdn(boolean verifyMdn) {
		_verifyMdn = verifyMdn;
	}

	public List<Policy> getDecPolicyDropdown() {
		return _decPolicyDropdown;
	}

	public void setDecPolicyDropdown(List<Policy> decPolicyDropdown) {
		_decPolicyDropdown = decPolicyDropdown;
	}

	public List<Policy> getEncPolicyDropdown() {
		return _encPolicyDropdown;
	}

	public void setEncPolicyDropdown(List<Policy> encPolicyDropdown) {
		_encPolicyDropdown = encPolicyDropdown;
	}

	public List<Policy> getSigPolicyDropdown() {
		return _sigPolicyDropdown;
	}

	public void setSigPolicyDropdown(List<Policy> sigPolicyDropdown) {
		_sigPolicyDropdown = sigPolicyDropdown;
	}

	public List<Policy> getVerPolicyDropdown() {
		return _verPolicyDropdown;
	}

	public void setVerPolicyDropdown(List<Policy> verPolicyDropdown) {
		_verPolicyDropdown = verPolicyDropdown;
	}

	/**
	 * Declared beside its accessors; like the policy lists, it is filled through the setter and is
	 * not rebuilt from the request.
	 */
	private List<UiAbstractRemotePolicy> _remotePolicyList;

	public List<UiAbstractRemotePolicy> getRemotePolicyList() {
		return _remotePolicyList;
	}

	public void setRemotePolicyList(List<UiAbstractRemotePolicy> remotePolicyList) {
		_remotePolicyList = remotePolicyList;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Every boolean field appears here. A new flag needs its own line, or once true it stays
		// true after the user clears it.
		_acknowledgment = false;
		_decrypt = false;
		_duplicateElimination = false;
		_encrypt = false;
		_expires = false;
		_sender = false;
		_sign = false;
		_signMdn = false;
		_syncReply = false;
		_verify = false;
		_verifyMdn = false;
	}
}
