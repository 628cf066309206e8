package com.ralreza.web.forms;

public class NetworkForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
