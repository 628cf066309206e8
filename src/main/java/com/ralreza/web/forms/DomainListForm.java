/*
 * Extends BaseListForm for a domain list and keeps one free-text _newDomains value from the page.
 * The nested Domain bean is a row with a name and a read-only flag that starts false.
 */
package com.ralreza.web.forms;

public class DomainListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private String _newDomains;

	public String getNewDomains() {
		return _newDomains;
	}

	public void setNewDomains(String newDomains) {
		_newDomains = newDomains;
	}

	public static class Domain {
		private String _name;
		private boolean _readOnly;

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public boolean isReadOnly() {
			return _readOnly;
		}

		public void setReadOnly(boolean readOnly) {
			_readOnly = readOnly;
		}
	}
}
