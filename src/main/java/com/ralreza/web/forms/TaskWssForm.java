package com.ralreza.web.forms;

public class TaskWssForm extends WizardTaskForm {
	private static final long serialVersionUID = 1L;
}
