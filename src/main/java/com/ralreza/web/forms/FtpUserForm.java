package com.ralreza.web.forms;

public class FtpUserForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
