package com.ralreza.web.forms;

public class KeyGenerationForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
