package com.ralreza.web.forms;

public class CloudPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
