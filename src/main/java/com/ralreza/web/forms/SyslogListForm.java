package com.ralreza.web.forms;

public class SyslogListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Syslog {
	}
}
