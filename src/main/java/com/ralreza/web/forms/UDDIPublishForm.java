package com.ralreza.web.forms;

public class UDDIPublishForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
