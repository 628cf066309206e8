package com.ralreza.web.forms;

public class OAuthPolicyListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class OAuthPolicy {
	}

	public static class Port {
	}
}
