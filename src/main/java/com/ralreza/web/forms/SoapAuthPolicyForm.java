package com.ralreza.web.forms;

public class SoapAuthPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
