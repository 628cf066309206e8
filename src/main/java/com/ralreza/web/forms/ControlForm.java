package com.ralreza.web.forms;

public class ControlForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
