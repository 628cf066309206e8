package com.ralreza.web.forms;

public class TaskVerifyForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;
}
