package com.ralreza.web.forms;

public class GdmPublishForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private String _agentGroup;
	private String _name;
	private String _password;
	private boolean _databaseDisabled;
	private boolean _useDatabase;

	public String getAgentGroup() {
		return _agentGroup;
	}

	public void setAgentGroup(String agentGroup) {
		_agentGroup = agentGroup;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public boolean isDatabaseDisabled() {
		return _databaseDisabled;
	}

	public void setDatabaseDisabled(boolean databaseDisabled) {
		_databaseDisabled = databaseDisabled;
	}

	public boolean isUseDatabase() {
		return _useDatabase;
	}

	public void setUseDatabase(boolean useDatabase) {
		_useDatabase = useDatabase;
	}
}
