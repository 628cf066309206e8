package com.ralreza.web.forms;

public class TaskEbmsForm extends TaskForm {
	private static final long serialVersionUID = 1L;
}
