package com.ralreza.web.forms;

public class MenuForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Menu {
	}

	public static class MenuGroup {
	}

	public static class SubMenuGroup {
	}
}
