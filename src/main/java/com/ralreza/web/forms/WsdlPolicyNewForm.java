package com.ralreza.web.forms;

public class WsdlPolicyNewForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
