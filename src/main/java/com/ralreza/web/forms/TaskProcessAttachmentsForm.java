package com.ralreza.web.forms;

public class TaskProcessAttachmentsForm extends TaskForm {
	private static final long serialVersionUID = 1L;
}
