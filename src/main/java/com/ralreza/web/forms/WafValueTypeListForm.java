package com.ralreza.web.forms;

public class WafValueTypeListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class ValueType {
	}
}
