/*
 * Holds the fields of a GDM export request on top of what GdmOutputForm carries: the chosen agent,
 * the list of agents to pick from, and three flags. Its reset calls the parent's reset before
 * clearing the flags, so both levels are cleared before the request is bound.
 */
package com.ralreza.web.forms;

import com.ralreza.web.forms.AgentGroupForm.Agent;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class GdmExportForm extends GdmOutputForm {
	private static final long serialVersionUID = 1L;

	private String _agent;
	private boolean _needOverviewRedirect;
	private boolean _useFile;
	private boolean _agentRequired;
	/**
	 * reset does not touch this choice list, so it keeps whatever setAgents last put on this form
	 * instance.
	 */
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

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		_needOverviewRedirect = false;
		_useFile = false;
		_agentRequired = false;
	}
}
