/*
 * Holds the verify task's settings on top of XmlChooserForm's expression rows: c14nAlgorithms
 * text, a selected signed expressions string with the list to choose from, the chosen verification
 * policy with its dropdown entries, and four flags. The four flags are cleared before each bind so
 * unchecked boxes read false, while the text and list fields carry over from the last bind. No
 * value is checked against its list here.
 */
package com.ralreza.web.forms;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class TaskVerifyForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Kept as a single String, so any list of algorithms arrives as one text and is stored as it
	 * is.
	 */
	private String _c14nAlgorithms;
	/**
	 * Stored as one String beside the raw choice list; this form neither splits it nor checks it
	 * against that list.
	 */
	private String _selectedSignedExpressions;
	/**
	 * This is a raw List, unlike the typed policy dropdown below, so readers cast its entries
	 * themselves.
	 */
	private List _signedExpressionList;
	private String _verificationPolicy;
	private boolean _allowXpathAndXslt;
	private boolean _removeSignature;
	private boolean _saveThumbprint;
	private boolean _verifyAttachments;
	private List<Policy> _verPolicyDropdown;

	public String getC14nAlgorithms() {
		return _c14nAlgorithms;
	}

	public void setC14nAlgorithms(String c14nAlgorithms) {
		_c14nAlgorithms = c14nAlgorithms;
	}

	public String getSelectedSignedExpressions() {
		return _selectedSignedExpressions;
	}

	public void setSelectedSignedExpressions(String selectedSignedExpressions) {
		_selectedSignedExpressions = selectedSignedExpressions;
	}

	public List getSignedExpressionList() {
		return _signedExpressionList;
	}

	public void setSignedExpressionList(List signedExpressionList) {
		_signedExpressionList = signedExpressionList;
	}

	public String getVerificationPolicy() {
		return _verificationPolicy;
	}

	public void setVerificationPolicy(String verificationPolicy) {
		_verificationPolicy = verificationPolicy;
	}

	public boolean isAllowXpathAndXslt() {
		return _allowXpathAndXslt;
	}

	public void setAllowXpathAndXslt(boolean allowXpathAndXslt) {
		_allowXpathAndXslt = allowXpathAndXslt;
	}

	public boolean isRemoveSignature() {
		return _removeSignature;
	}

	public void setRemoveSignature(boolean removeSignature) {
		_removeSignature = removeSignature;
	}

	public boolean isSaveThumbprint() {
		return _saveThumbprint;
	}

	public void setSaveThumbprint(boolean saveThumbprint) {
		_saveThumbprint = saveThumbprint;
	}

	public boolean isVerifyAttachments() {
		return _verifyAttachments;
	}

	public void setVerifyAttachments(boolean verifyAttachments) {
		_verifyAttachments = verifyAttachments;
	}

	public List<Policy> getVerPolicyDropdown() {
		return _verPolicyDropdown;
	}

	public void setVerPolicyDropdown(List<Policy> verPolicyDropdown) {
		_verPolicyDropdown = verPolicyDropdown;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_allowXpathAndXslt = false;
		_removeSignature = false;
		_saveThumbprint = false;
		_verifyAttachments = false;
	}
}
