package com.ralreza.web.forms;

public class ClamFileForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
