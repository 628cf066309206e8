package com.ralreza.web.forms;

public class ErrorTemplateForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
