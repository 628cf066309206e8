package com.ralreza.web.forms;

public class WsdlIDPRuleListForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
