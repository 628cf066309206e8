/*
 * Form bean for a request filter policy page. On top of the list state BaseListForm keeps, it adds
 * a display name, a name, the selected filter indices, and new and system-default flags. The
 * nested RequestFilter holds one filter's values as a row for display.
 */
package com.ralreza.web.forms;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class RequestFilterPolicyForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private String _displayName;
	private String _name;
	/**
	 * Indices arrive as strings, one per selected filter, and are not parsed here. The getter
	 * returns the array itself.
	 */
	private String[] _requestFilterIndices;
	private boolean _newPolicy;

	public String getDisplayName() {
		return _displayName;
	}

	public void setDisplayName(String displayName) {
		_displayName = displayName;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String[] getRequestFilterIndices() {
		return _requestFilterIndices;
	}

	public void setRequestFilterIndices(String[] requestFilterIndices) {
		_requestFilterIndices = requestFilterIndices;
	}

	public boolean isNewPolicy() {
		return _newPolicy;
	}

	public void setNewPolicy(boolean newPolicy) {
		_newPolicy = newPolicy;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		// Runs BaseListForm's reset before clearing _newPolicy, so whatever the parent resets
		// still happens for this form.
		super.reset(mapping, request);
		_newPolicy = false;
	}

	public static class RequestFilter {
		private String _description;
		private boolean _enabled;
		/**
		 * Format is a string here, while RequestFilterForm binds it as an int. _index is an int,
		 * unlike the string indices the policy form receives.
		 */
		private String _format;
		private int _index;
		private String _name;

		public String getDescription() {
			return _description;
		}

		public void setDescription(String description) {
			_description = description;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}

		public String getFormat() {
			return _format;
		}

		public void setFormat(String format) {
			_format = format;
		}

		public int getIndex() {
			return _index;
		}

		public void setIndex(int index) {
			_index = index;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}
	}

	private boolean _systemDefault;

	public boolean isSystemDefault() {
		return _systemDefault;
	}

	public void setSystemDefault(boolean systemDefault) {
		_systemDefault = systemDefault;
	}
}
