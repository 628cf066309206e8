package com.ralreza.web.forms;

public class GdmImportForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
