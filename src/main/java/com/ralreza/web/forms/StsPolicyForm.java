package com.ralreza.web.forms;

public class StsPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Port {
	}
}
