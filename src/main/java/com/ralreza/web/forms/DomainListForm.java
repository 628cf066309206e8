package com.ralreza.web.forms;

public class DomainListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Domain {
	}
}
