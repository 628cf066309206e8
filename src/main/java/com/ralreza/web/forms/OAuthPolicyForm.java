package com.ralreza.web.forms;

public class OAuthPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Port {
	}
}
