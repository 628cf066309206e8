package com.ralreza.web.forms;

public class TaskIdentifyForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	public static class ComplexXPathElement {
	}

	public static class HeaderFilter {
	}
}
