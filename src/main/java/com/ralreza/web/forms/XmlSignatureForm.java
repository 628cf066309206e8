package com.ralreza.web.forms;

public class XmlSignatureForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
