package com.ralreza.web.forms;

public class WsdlPolicyListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Operation {
	}

	public static class Port {
	}

	public static class WsdlPolicy {
	}
}
