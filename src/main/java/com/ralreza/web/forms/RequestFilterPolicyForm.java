package com.ralreza.web.forms;

public class RequestFilterPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class RequestFilter {
	}
}
