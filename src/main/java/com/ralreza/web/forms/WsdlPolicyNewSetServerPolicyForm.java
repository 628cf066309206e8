package com.ralreza.web.forms;

public class WsdlPolicyNewSetServerPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
