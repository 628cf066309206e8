package com.ralreza.web.forms;

public class WsdlOperationForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Fault {
	}
}
