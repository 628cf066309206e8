/*
 * Backs the header mapper task page. The entries are held as a list of MapperEntry rows, and the
 * names picked on the page arrive as an array of strings. The list is filled through its setter
 * and is not rebuilt from the request.
 */
package com.ralreza.web.forms;

import java.util.List;

public class TaskHeaderMapperForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	/**
	 * Bound from the posted selection. There is no reset here, so a request without it keeps the
	 * earlier array.
	 */
	private String[] _selectedHeaders;
	private List<MapperEntry> _headers;

	public String[] getSelectedHeaders() {
		return _selectedHeaders;
	}

	public void setSelectedHeaders(String[] selectedHeaders) {
		_selectedHeaders = selectedHeaders;
	}

	public List<MapperEntry> getHeaders() {
		return _headers;
	}

	public void setHeaders(List<MapperEntry> headers) {
		_headers = headers;
	}

	/**
	 * One row of the mapper: source and target type and name, whether it is enabled, and whether
	 * up and down arrows are drawn for it.
	 */
	public static class MapperEntry {
		/**
		 * Set by whoever builds the list; this class does not derive them from the row's position.
		 */
		private boolean _displayDownArrow;
		private boolean _displayUpArrow;
		private String _sourceName;
		private String _sourceType;

		public boolean isDisplayDownArrow() {
			return _displayDownArrow;
		}

		public void setDisplayDownArrow(boolean displayDownArrow) {
			_displayDownArrow = displayDownArrow;
		}

		public boolean isDisplayUpArrow() {
			return _displayUpArrow;
		}

		public void setDisplayUpArrow(boolean displayUpArrow) {
			_displayUpArrow = displayUpArrow;
		}

		public String getSourceName() {
			return _sourceName;
		}

		public void setSourceName(String sourceName) {
			_sourceName = sourceName;
		}

		public String getSourceType() {
			return _sourceType;
		}

		public void setSourceType(String sourceType) {
			_sourceType = sourceType;
		}

		private String _targetType;
		private String _targetName;
		private boolean _enabled;

		public String getTargetType() {
			return _targetType;
		}

		public void setTargetType(String targetType) {
			_targetType = targetType;
		}

		public String getTargetName() {
			return _targetName;
		}

		public void setTargetName(String targetName) {
			_targetName = targetName;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}
	}
}
