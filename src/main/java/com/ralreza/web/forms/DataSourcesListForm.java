package com.ralreza.web.forms;

public class DataSourcesListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class DataSource {
	}
}
