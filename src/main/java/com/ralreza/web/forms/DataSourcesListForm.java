/*
 * Extends BaseListForm for a data sources list and defines DataSource, a mutable bean for one row.
 * Its fields are filled only through setters, so any row field that was never set stays null.
 */
package com.ralreza.web.forms;

public class DataSourcesListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;


	public static class DataSource {
		private String _address;
		private String _database;
		private String _displayName;
		/**
		 * A primitive, so a row built without setEnabled reads as disabled rather than null.
		 */
		private boolean _enabled;
		private String _referenceName;
		private String _type;

		public String getAddress() {
			return _address;
		}

		public void setAddress(String address) {
			_address = address;
		}

		public String getDatabase() {
			return _database;
		}

		public void setDatabase(String database) {
			_database = database;
		}

		public String getDisplayName() {
			return _displayName;
		}

		public void setDisplayName(String displayName) {
			_displayName = displayName;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		public String getReferenceName() {
			return _referenceName;
		}

		public void setReferenceName(String referenceName) {
			_referenceName = referenceName;
		}

		public String getType() {
			return _type;
		}

		public void setType(String type) {
			_type = type;
		}
	}
}
