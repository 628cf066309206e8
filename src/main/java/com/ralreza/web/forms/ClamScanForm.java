package com.ralreza.web.forms;

public class ClamScanForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
