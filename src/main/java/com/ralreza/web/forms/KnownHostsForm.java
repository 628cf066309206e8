package com.ralreza.web.forms;

public class KnownHostsForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
