package com.ralreza.web.forms;

public class TaskWsscForm extends TaskForm {
	private static final long serialVersionUID = 1L;
}
