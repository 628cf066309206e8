package com.ralreza.web.forms;

public class SslListForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
