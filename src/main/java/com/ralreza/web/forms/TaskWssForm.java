package com.ralreza.web.forms;

import java.util.List;

public class TaskWssForm extends WizardTaskForm {
	private static final long serialVersionUID = 1L;

	private String _tokenConfiguration;
	private String _user;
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
}
