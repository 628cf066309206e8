/*
 * Holds the task's wizard settings: a token configuration, a chosen user with the list to choose
 * from, three flags named authentication, attribute and authorization, a password type, and two
 * flags for nonce and created. All are plain bound properties with no checks or links between
 * them.
 */
package com.ralreza.web.forms;

import java.util.List;

public class TaskWssForm extends WizardTaskForm {
	private static final long serialVersionUID = 1L;

	private String _tokenConfiguration;
	private String _user;
	/**
	 * The choice list for _user; the chosen user is not checked to be in it.
	 */
	private List<String> _users;

	public String getTokenConfiguration() {
		return _tokenConfiguration;
	}

	public void setTokenConfiguration(String tokenConfiguration) {
		_tokenConfiguration = tokenConfiguration;
	}

	public String getUser() {
		return _user;
	}

	public void setUser(String user) {
		_user = user;
	}

	public List<String> getUsers() {
		return _users;
	}

	public void setUsers(List<String> users) {
		_users = users;
	}

	private boolean _authentication;
	private boolean _attribute;
	private boolean _authorization;
	/**
	 * The password type is free text, and no set of allowed values is enforced here.
	 */
	private String _passwordType;
	private boolean _useNonce;
	private boolean _useCreated;

	public boolean isAuthentication() {
		return _authentication;
	}

	public void setAuthentication(boolean authentication) {
		_authentication = authentication;
	}

	public boolean isAttribute() {
		return _attribute;
	}

	public void setAttribute(boolean attribute) {
		_attribute = attribute;
	}

	public boolean isAuthorization() {
		return _authorization;
	}

	public void setAuthorization(boolean authorization) {
		_authorization = authorization;
	}

	public String getPasswordType() {
		return _passwordType;
	}

	public void setPasswordType(String passwordType) {
		_passwordType = passwordType;
	}

	public boolean isUseNonce() {
		return _useNonce;
	}

	public void setUseNonce(boolean useNonce) {
		_useNonce = useNonce;
	}

	public boolean isUseCreated() {
		return _useCreated;
	}

	public void setUseCreated(boolean useCreated) {
		_useCreated = useCreated;
	}
}
