package com.ralreza.web.forms;

public class GdmPublishForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
