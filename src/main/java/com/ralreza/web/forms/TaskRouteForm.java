package com.ralreza.web.forms;

public class TaskRouteForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	public static class Remote {
	}
}
