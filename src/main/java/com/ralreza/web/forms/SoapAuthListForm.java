package com.ralreza.web.forms;

public class SoapAuthListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class SoapAuthPolicy {
	}
}
