package com.ralreza.web.forms;

public class WsiDisableListForm extends AdminForm {
	private static final long serialVersionUID = 1L;
}
