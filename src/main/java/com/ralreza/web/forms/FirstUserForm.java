package com.ralreza.web.forms;

public class FirstUserForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
