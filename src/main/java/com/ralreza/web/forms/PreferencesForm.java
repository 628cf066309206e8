package com.ralreza.web.forms;

public class PreferencesForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class MemoryAllocation {
	}
}
