/*
 * Form bean of the agent group page. It adds no checks to AdminForm's validation, and its shown
 * member is the Agent row bean with a display name, host and reference name.
 */
package com.ralreza.web.forms;

public class AgentGroupForm extends AdminForm {
	private static final long serialVersionUID = 1L;


	/**
	 * Static, so rows can be built without a form instance, and each row holds only its own three
	 * values.
	 */
	public static class Agent {
		private String _displayName;
		private String _host;
		private String _referenceName;

		public String getDisplayName() {
			return _displayName;
		}

		public void setDisplayName(String displayName) {
			_displayName = displayName;
		}

		public String getHost() {
			return _host;
		}

		public void setHost(String host) {
			_host = host;
		}

		public String getReferenceName() {
			return _referenceName;
		}

		public void setReferenceName(String referenceName) {
			_referenceName = referenceName;
		}
	}
}
