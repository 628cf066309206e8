package com.ralreza.web.forms;

public class TaskTransformForm extends TaskForm {
	private static final long serialVersionUID = 1L;
}
