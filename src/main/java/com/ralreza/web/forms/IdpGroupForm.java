package com.ralreza.web.forms;

public class IdpGroupForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
