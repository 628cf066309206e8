package com.ralreza.web.forms;

public class UpgradeForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
