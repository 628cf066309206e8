package com.ralreza.web.forms;

public class XmlPolicyNewForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
