package com.ralreza.web.forms;

public class GroupForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class User {
	}
}
