package com.ralreza.web.forms;

public class KeyManagementForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
