package com.ralreza.web.forms;

public class CrlForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Crl {
	}

	public static class Entry {
	}

	public static class Remote {
	}
}
