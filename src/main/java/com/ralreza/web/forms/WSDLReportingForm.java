package com.ralreza.web.forms;

public class WSDLReportingForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class OperationStats {
	}

	public static class PortStats {
	}
}
