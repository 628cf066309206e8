package com.ralreza.web.forms;

public class CsrForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Country {
	}
}
