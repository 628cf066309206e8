package com.ralreza.web.forms;

public class GAPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
