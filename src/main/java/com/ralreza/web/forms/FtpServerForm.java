package com.ralreza.web.forms;

public class FtpServerForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class UserPolicyInfo {
	}
}
