/*
 * Adds nothing to the list form beyond a nested row bean, SoapAuthPolicy. That bean carries one
 * policy's reference and display names, its remote path and remote policy name, and two flags.
 */
package com.ralreza.web.forms;

public class SoapAuthListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;


	public static class SoapAuthPolicy {
		private String _remotePath;
		private String _remotePolicyName;
		private boolean _enabled;
		private String _displayName;
		/**
		 * _enabledNotActive is separate from _enabled, and nothing here keeps the two consistent,
		 * so both can be true at once.
		 */
		private boolean _enabledNotActive;
		private String _referenceName;

		public String getRemotePath() {
			return _remotePath;
		}

		public void setRemotePath(String remotePath) {
			_remotePath = remotePath;
		}

		public String getRemotePolicyName() {
			return _remotePolicyName;
		}

		public void setRemotePolicyName(String remotePolicyName) {
			_remotePolicyName = remotePolicyName;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		public String getDisplayName() {
			return _displayName;
		}

		public void setDisplayName(String displayName) {
			_displayName = displayName;
		}

		public boolean isEnabledNotActive() {
			return _enabledNotActive;
		}

		public void setEnabledNotActive(boolean enabledNotActive) {
			_enabledNotActive = enabledNotActive;
		}

		public String getReferenceName() {
			return _referenceName;
		}

		public void setReferenceName(String referenceName) {
			_referenceName = referenceName;
		}
	}
}
