package com.ralreza.web.forms;

public class OAMPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
