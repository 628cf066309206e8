package com.ralreza.web.forms;

public class WafRuleForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
