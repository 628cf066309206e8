package com.ralreza.web.forms;

public class FailoverForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
