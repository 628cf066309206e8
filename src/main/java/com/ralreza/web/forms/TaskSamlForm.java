package com.ralreza.web.forms;

import java.util.List;

public class TaskSamlForm extends WizardTaskForm {
	private static final long serialVersionUID = 1L;

	private String _format;
	private String _tokenConfiguration;
	private String _user;
	private boolean _useFormat;
	private List<String> _users;

	public String getFormat() {
		return _format;
	}

	public void setFormat(String format) {
		_format = format;
	}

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

	public boolean isUseFormat() {
		return _useFormat;
	}

	public void setUseFormat(boolean useFormat) {
		_useFormat = useFormat;
	}

	public List<String> getUsers() {
		return _users;
	}

	public void setUsers(List<String> users) {
		_users = users;
	}
}
