package com.ralreza.web.forms;

public class WsdlAggregateWsdlDetailsForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Document {
	}
}
