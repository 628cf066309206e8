package com.ralreza.web.forms;

public class XmlVerificationForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
