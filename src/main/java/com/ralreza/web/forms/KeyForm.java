package com.ralreza.web.forms;

public class KeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
