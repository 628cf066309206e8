package com.ralreza.web.forms;

public class SiteMinderListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class SiteMinderPolicy {
	}
}
