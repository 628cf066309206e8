package com.ralreza.web.forms;

public class LoggedUsersForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Session {
	}
}
