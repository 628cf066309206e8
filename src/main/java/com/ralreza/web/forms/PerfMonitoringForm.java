package com.ralreza.web.forms;

public class PerfMonitoringForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
