package com.ralreza.web.forms;

public class GettingStartedForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class CloudPolicy {
	}
}
