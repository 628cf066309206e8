package com.ralreza.web.forms;

public class TaskDecryptForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;
}
