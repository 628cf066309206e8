package com.ralreza.web.forms;

public class PolicyMonitorForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class TransactionStats {
	}
}
