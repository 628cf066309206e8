package com.ralreza.web.forms;

public class ManagedMachineForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
