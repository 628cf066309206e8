package com.ralreza.web.forms;

public class PgpForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
