package com.ralreza.web.forms;

public class XmlEncryptionForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
