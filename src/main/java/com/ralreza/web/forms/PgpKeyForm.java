package com.ralreza.web.forms;

public class PgpKeyForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
