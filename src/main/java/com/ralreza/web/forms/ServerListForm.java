package com.ralreza.web.forms;

public class ServerListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	public static class Server {
	}

	public static class ServerListLabel {
	}

	public static class VirtualDirectory {
	}
}
