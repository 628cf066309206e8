package com.ralreza.web.forms;

public class GeneralForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Feature {
	}

	public static class ServerPolicy {
	}
}
