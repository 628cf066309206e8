package com.ralreza.web.forms;

public class SiteMinderPolicyForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class MapElement {
	}
}
