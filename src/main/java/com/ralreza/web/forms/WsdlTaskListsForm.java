package com.ralreza.web.forms;

public class WsdlTaskListsForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class TaskList {
	}
}
