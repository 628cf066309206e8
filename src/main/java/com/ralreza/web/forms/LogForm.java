package com.ralreza.web.forms;

public class LogForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
