package com.ralreza.web.forms;

public class SftpListenerForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
