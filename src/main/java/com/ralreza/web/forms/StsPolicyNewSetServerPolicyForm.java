package com.ralreza.web.forms;

public class StsPolicyNewSetServerPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
