/*
 * Holds the identity task's wizard settings as plain bound properties: chosen policy and mechanism
 * names, a scope, request and response task list group names, a JWT flag, and a SAML format and
 * attribute name. Two lists fill the page's dropdowns: the group list holds a pair of strings per
 * entry, while the policy list is raw and its element type is set by whoever fills it. Nothing
 * here validates the fields or links them to each other.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

public class TaskIdentityForm extends WizardTaskForm {
	private static final long serialVersionUID = 1L;

	private String _decPolicy;
	private String _identityMechanism;
	private String _oauthScope;
	private String _requestTaskListGroupName;
	private String _responseTaskListGroupName;
	private boolean _jwtAccessTokens;
	/**
	 * This is a raw List, so the getter hands back whatever was stored and readers cast its
	 * entries themselves.
	 */
	private List _decPolicyDropdown;

	public String getDecPolicy() {
		return _decPolicy;
	}

	public void setDecPolicy(String decPolicy) {
		_decPolicy = decPolicy;
	}

	public String getIdentityMechanism() {
		return _identityMechanism;
	}

	public void setIdentityMechanism(String identityMechanism) {
		_identityMechanism = identityMechanism;
	}

	public String getOauthScope() {
		return _oauthScope;
	}

	public void setOauthScope(String oauthScope) {
		_oauthScope = oauthScope;
	}

	public String getRequestTaskListGroupName() {
		return _requestTaskListGroupName;
	}

	public void setRequestTaskListGroupName(String requestTaskListGroupName) {
		_requestTaskListGroupName = requestTaskListGroupName;
	}

	public String getResponseTaskListGroupName() {
		return _responseTaskListGroupName;
	}

	public void setResponseTaskListGroupName(String responseTaskListGroupName) {
		_responseTaskListGroupName = responseTaskListGroupName;
	}

	public boolean isJwtAccessTokens() {
		return _jwtAccessTokens;
	}

	public void setJwtAccessTokens(boolean jwtAccessTokens) {
		_jwtAccessTokens = jwtAccessTokens;
	}

	public List getDecPolicyDropdown() {
		return _decPolicyDropdown;
	}

	public void setDecPolicyDropdown(List decPolicyDropdown) {
		_decPolicyDropdown = decPolicyDropdown;
	}

	/**
	 * Each Pair carries two strings per dropdown entry; this form does not fix which one is shown
	 * and which one is submitted.
	 */
	private List<Pair<String,String>> _taskListGroupDropdown;

	public List<Pair<String,String>> getTaskListGroupDropdown() {
		return _taskListGroupDropdown;
	}

	public void setTaskListGroupDropdown(List<Pair<String,String>> taskListGroupDropdown) {
		_taskListGroupDropdown = taskListGroupDropdown;
	}

	/**
	 * The two SAML strings are stored apart from the identity mechanism, so changing the mechanism
	 * does not clear them.
	 */
	private String _samlFormat;
	private String _samlAttributeName;

	public String getSamlFormat() {
		return _samlFormat;
	}

	public void setSamlFormat(String samlFormat) {
		_samlFormat = samlFormat;
	}

	public String getSamlAttributeName() {
		return _samlAttributeName;
	}

	public void setSamlAttributeName(String samlAttributeName) {
		_samlAttributeName = samlAttributeName;
	}
}
