package com.ralreza.web.forms;

public class WsdlAggregateAddForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
