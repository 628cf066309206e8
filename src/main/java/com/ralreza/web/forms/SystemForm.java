package com.ralreza.web.forms;

public class SystemForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
