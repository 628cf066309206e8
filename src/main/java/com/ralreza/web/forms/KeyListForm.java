package com.ralreza.web.forms;

public class KeyListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Key {
	}
}
