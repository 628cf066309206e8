package com.ralreza.web.forms;

public class WsdlPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Operation {
	}

	public static class Port {
	}
}
