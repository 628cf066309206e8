package com.ralreza.web.forms;

public class AclForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
