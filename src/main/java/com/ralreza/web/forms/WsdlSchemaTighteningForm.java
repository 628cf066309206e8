package com.ralreza.web.forms;

public class WsdlSchemaTighteningForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
