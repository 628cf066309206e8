package com.ralreza.web.forms;

public class TaskMatchFilterForm extends TaskForm {
	private static final long serialVersionUID = 1L;
}
