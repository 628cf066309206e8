/*
 * Extends TaskForm with no fields of its own; its nested Policy holds a name and a display name
 * that are fixed at construction.
 */
package com.ralreza.web.forms;

public class WizardTaskForm extends TaskForm {
	private static final long serialVersionUID = 1L;


	public static class Policy {
		private String _name;
		private String _displayName;

		public Policy(String name, String displayName) {
			_name = name;
			_displayName = displayName;
		}


		public String getName() {
			return _name;
		}

		public String getDisplayName() {
			return _displayName;
		}
	}
}
