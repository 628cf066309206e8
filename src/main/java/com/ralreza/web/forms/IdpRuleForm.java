package com.ralreza.web.forms;

public class IdpRuleForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Criterion {
	}
}
