/*
 * Holds rows for a syslog list page. Each Syslog row carries only a policy name and an enabled
 * flag, both stored as given.
 */
package com.ralreza.web.forms;

public class SyslogListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;


	public static class Syslog {
		private boolean _enabled;
		private String _policyName;

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		public String getPolicyName() {
			return _policyName;
		}

		public void setPolicyName(String policyName) {
			_policyName = policyName;
		}
	}
}
