/*
 * Adds to GdmOutputForm the agent group chosen for publishing and the list of groups, as string
 * pairs, that the choice is made from.
 */
package com.ralreza.web.forms;

import com.ralreza.util.Pair;

import java.util.List;

public class GdmPublishForm extends GdmOutputForm {
	private static final long serialVersionUID = 1L;

	private String _agentGroup;

	public String getAgentGroup() {
		return _agentGroup;
	}

	public void setAgentGroup(String agentGroup) {
		_agentGroup = agentGroup;
	}

	private List<Pair<String,String>> _agentGroups;

	public List<Pair<String,String>> getAgentGroups() {
		return _agentGroups;
	}

	public void setAgentGroups(List<Pair<String,String>> agentGroups) {
		_agentGroups = agentGroups;
	}
}
