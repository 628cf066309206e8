package com.ralreza.web.forms;

public class TaskX509Form extends XmlChooserForm {
	private static final long serialVersionUID = 1L;
}
