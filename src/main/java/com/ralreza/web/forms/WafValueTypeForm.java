package com.ralreza.web.forms;

public class WafValueTypeForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
