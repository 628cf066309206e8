package com.ralreza.web.forms;

public class GdmPublishForm extends GdmOutputForm {
	private static final long serialVersionUID = 1L;

	private String _agentGroup;

	public String getAgentGroup() {
		return _agentGroup;
	}

	public void setAgentGroup(String agentGroup) {
		_agentGroup = agentGroup;
	}
}
