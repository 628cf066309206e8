/*
 * Holds the task's settings for four operations. Sign, verify, encrypt and decrypt each have an
 * enable flag, a chosen policy name and a raw dropdown list of policies. There is also a time to
 * live kept as text, and three flags: allowXpathAndXslt, bsp11Compliant and sender. All seven
 * flags are cleared before binding, so an operation is on only when its box was ticked in the
 * request being bound, while the chosen policy names carry over.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class TaskWsscForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	/**
	 * All four dropdowns are raw Lists, so their element type is fixed only by the code that fills
	 * them.
	 */
	private List _decPolicyDropdown;
	private String _decryptPolicy;
	private List _encPolicyDropdown;
	private String _encryptPolicy;
	private List _sigPolicyDropdown;
	private String _signPolicy;
	/**
	 * Kept as text with no parsing here, so input such as "30" or "abc" is stored unchanged for
	 * the reader of the form to convert.
	 */
	private String _timeToLiveMins;
	private List _verPolicyDropdown;
	private String _verifyPolicy;
	private boolean _allowXpathAndXslt;
	private boolean _bsp11Compliant;
	private boolean _decrypt;
	private boolean _encrypt;
	private boolean _sender;
	private boolean _sign;
	/**
	 * Each operation flag is independent: nothing here requires a policy name when a flag is set,
	 * or clears the name when the flag is unset.
	 */
	private boolean _verify;

	public List getDecPolicyDropdown() {
		return _decPolicyDropdown;
	}

	public void setDecPolicyDropdown(List decPolicyDropdown) {
		_decPolicyDropdown = decPolicyDropdown;
	}

	public String getDecryptPolicy() {
		return _decryptPolicy;
	}

	public void setDecryptPolicy(String decryptPolicy) {
		_decryptPolicy = decryptPolicy;
	}

	public List getEncPolicyDropdown() {
		return _encPolicyDropdown;
	}

	public void setEncPolicyDropdown(List encPolicyDropdown) {
		_encPolicyDropdown = encPolicyDropdown;
	}

	public String getEncryptPolicy() {
		return _encryptPolicy;
	}

	public void setEncryptPolicy(String encryptPolicy) {
		_encryptPolicy = encryptPolicy;
	}

	public List getSigPolicyDropdown() {
		return _sigPolicyDropdown;
	}

	public void setSigPolicyDropdown(List sigPolicyDropdown) {
		_sigPolicyDropdown = sigPolicyDropdown;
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

	public List getVerPolicyDropdown() {
		return _verPolicyDropdown;
	}

	public void setVerPolicyDropdown(List verPolicyDropdown) {
		_verPolicyDropdown = verPolicyDropdown;
	}

	public String getVerifyPolicy() {
		return _verifyPolicy;
	}

	public void setVerifyPolicy(String verifyPolicy) {
		_verifyPolicy = verifyPolicy;
	}

	public boolean isAllowXpathAndXslt() {
		return _allowXpathAndXslt;
	}

	public void setAllowXpathAndXslt(boolean allowXpathAndXslt) {
		_allowXpathAndXslt = allowXpathAndXslt;
	}

	public boolean isBsp11Compliant() {
		return _bsp11Compliant;
	}

	public void setBsp11Compliant(boolean bsp11Compliant) {
		_bsp11Compliant = bsp11Compliant;
	}

	public boolean isDecrypt() {
		return _decrypt;
	}

	public void setDecrypt(boolean decrypt) {
		_decrypt = decrypt;
	}

	public boolean isEncrypt() {
		return _encrypt;
	}

	public void setEncrypt(boolean encrypt) {
		_encrypt = encrypt;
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

	public boolean isVerify() {
		return _verify;
	}

	public void setVerify(boolean verify) {
		_verify = verify;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_allowXpathAndXslt = false;
		_bsp11Compliant = false;
		_decrypt = false;
		_encrypt = false;
		_sender = false;
		_sign = false;
		_verify = false;
	}
}
