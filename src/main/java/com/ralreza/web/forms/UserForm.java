package com.ralreza.web.forms;

public class UserForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class DnAlias {
	}
}
