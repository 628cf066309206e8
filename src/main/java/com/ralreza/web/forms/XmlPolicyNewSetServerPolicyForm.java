package com.ralreza.web.forms;

public class XmlPolicyNewSetServerPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
