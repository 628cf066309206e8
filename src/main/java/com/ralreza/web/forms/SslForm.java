package com.ralreza.web.forms;

public class SslForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
