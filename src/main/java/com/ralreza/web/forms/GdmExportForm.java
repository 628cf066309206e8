package com.ralreza.web.forms;

import com.ralreza.web.forms.AgentGroupForm.Agent;

import java.util.ArrayList;

public class GdmExportForm extends GdmOutputForm {
	private static final long serialVersionUID = 1L;

	private String _agent;
	private boolean _needOverviewRedirect;
	private boolean _useFile;
	private boolean _agentRequired;
	private ArrayList<Agent> _agents;

	public String getAgent() {
		return _agent;
	}

	public void setAgent(String agent) {
		_agent = agent;
	}

	public boolean isNeedOverviewRedirect() {
		return _needOverviewRedirect;
	}

	public void setNeedOverviewRedirect(boolean needOverviewRedirect) {
		_needOverviewRedirect = needOverviewRedirect;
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
}
