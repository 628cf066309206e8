package com.ralreza.web.forms;

public class WsdlAggregateForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Wsdl {
	}
}
