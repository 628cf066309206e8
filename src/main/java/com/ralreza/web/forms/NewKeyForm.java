package com.ralreza.web.forms;

public class NewKeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
