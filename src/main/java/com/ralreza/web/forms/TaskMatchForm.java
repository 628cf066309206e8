package com.ralreza.web.forms;

public class TaskMatchForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	public static class HeaderFilter {
	}

	public static class XPathFilter {
	}
}
