package com.ralreza.web.forms;

public class GdmExportForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
