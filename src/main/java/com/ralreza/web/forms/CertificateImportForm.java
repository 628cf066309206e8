package com.ralreza.web.forms;

public class CertificateImportForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
