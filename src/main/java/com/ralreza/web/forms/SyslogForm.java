package com.ralreza.web.forms;

public class SyslogForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
