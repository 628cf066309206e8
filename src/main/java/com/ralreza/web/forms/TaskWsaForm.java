package com.ralreza.web.forms;

public class TaskWsaForm extends TaskForm {
	private static final long serialVersionUID = 1L;
}
