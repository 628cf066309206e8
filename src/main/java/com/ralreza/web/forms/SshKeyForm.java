package com.ralreza.web.forms;

public class SshKeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
