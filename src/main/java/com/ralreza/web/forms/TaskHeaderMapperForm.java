package com.ralreza.web.forms;

public class TaskHeaderMapperForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	public static class MapperEntry {
	}
}
