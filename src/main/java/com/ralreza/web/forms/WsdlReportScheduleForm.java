package com.ralreza.web.forms;

public class WsdlReportScheduleForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
