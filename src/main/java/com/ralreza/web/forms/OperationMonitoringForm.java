package com.ralreza.web.forms;

public class OperationMonitoringForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
