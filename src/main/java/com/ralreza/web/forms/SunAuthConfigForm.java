package com.ralreza.web.forms;

public class SunAuthConfigForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
