package com.ralreza.web.forms;

public class TaskSamlForm extends WizardTaskForm {
	private static final long serialVersionUID = 1L;
}
