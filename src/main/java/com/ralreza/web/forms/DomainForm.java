package com.ralreza.web.forms;

public class DomainForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
