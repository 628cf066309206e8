package com.ralreza.web.forms;

public class PerfUtilityForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Remote {
	}
}
