package com.ralreza.web.forms;

public class WsdlMessageForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
