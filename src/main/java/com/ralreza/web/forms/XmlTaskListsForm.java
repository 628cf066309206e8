package com.ralreza.web.forms;

public class XmlTaskListsForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
