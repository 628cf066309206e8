package com.ralreza.web.forms;

public class RestAuthPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
