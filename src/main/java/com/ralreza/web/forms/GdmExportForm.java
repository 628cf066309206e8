package com.ralreza.web.forms;

import java.util.ArrayList;

import ??Agent;

public class GdmExportForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private String _agent;
	private String _name;
	private String _password;
	private boolean _databaseDisabled;
	private boolean _needOverviewRedirect;
	private boolean _useDatabase;
	private boolean _useFile;
	private boolean _agentRequired;
	private ArrayList<Agent> _agents;
	private String _confirmPassword;

	public String getAgent() {
		return _agent;
	}

	public void setAgent(String agent) {
		_agent = agent;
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

	public boolean isNeedOverviewRedirect() {
		return _needOverviewRedirect;
	}

	public void setNeedOverviewRedirect(boolean needOverviewRedirect) {
		_needOverviewRedirect = needOverviewRedirect;
	}

	public boolean isUseDatabase() {
		return _useDatabase;
	}

	public void setUseDatabase(boolean useDatabase) {
		_useDatabase = useDatabase;
	}

	public boolean isUseFile() {
		return _useFile;
	}

	public void setUseFile(boolean useFile) {
		_useFile = useFile;
	}

	public boolean isAgentRequired() {
		return _agentRequired;
	}

	public void setAgentRequired(boolean agentRequired) {
		_agentRequired = agentRequired;
	}

	public ArrayList<Agent> getAgents() {
		return _agents;
	}

	public void setAgents(ArrayList<Agent> agents) {
		_agents = agents;
	}

	public String getConfirmPassword() {
		return _confirmPassword;
	}

	public void setConfirmPassword(String confirmPassword) {
		_confirmPassword = confirmPassword;
	}
}
