package com.ralreza.web.forms;

public class TaskIdentityForm extends WizardTaskForm {
	private static final long serialVersionUID = 1L;
}
