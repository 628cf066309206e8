package com.ralreza.web.forms;

public class StsPolicyListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Port {
	}

	public static class StsPolicy {
	}
}
