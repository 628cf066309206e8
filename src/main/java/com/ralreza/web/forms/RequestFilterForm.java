package com.ralreza.web.forms;

public class RequestFilterForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
