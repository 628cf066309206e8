package com.ralreza.web.forms;

public class TaskConvertXmlNodeForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	public static class HeaderFilter {
	}

	public static class MapXPathElement {
	}
}
