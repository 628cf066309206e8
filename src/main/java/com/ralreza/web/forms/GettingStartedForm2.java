package com.ralreza.web.forms;

public class GettingStartedForm2 extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Credential {
	}

	public static class NfsPolicy {
	}

	public static class Storage {
	}

	public static class Transport {
	}
}
