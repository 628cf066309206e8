package com.ralreza.web.forms;

public class OAuthPolicyNewSetServerPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
