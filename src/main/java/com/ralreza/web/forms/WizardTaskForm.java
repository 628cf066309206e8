package com.ralreza.web.forms;

public class WizardTaskForm extends TaskForm {
	private static final long serialVersionUID = 1L;


	public static class Policy {
	}
}
