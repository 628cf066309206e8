package com.ralreza.web.forms;

public class PerfMonitoringForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _field;

	public String getField() {
		return _field;
	}

	public void setField(String field) {
		_field = field;
	}
}
