package com.ralreza.web.forms;

public class AgentGroupForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Agent {
	}
}
