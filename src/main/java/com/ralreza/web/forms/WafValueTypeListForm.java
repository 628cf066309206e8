package com.ralreza.web.forms;

import java.util.List;

public class WafValueTypeListForm extends BaseListForm {
	private static final long serialVersionUID = 1L;

	private String _category;
	private String _pager;
	private List<String> _categoryDropdown;

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		_category = category;
	}

	public String getPager() {
		return _pager;
	}

	public void setPager(String pager) {
		_pager = pager;
	}

	public List<String> getCategoryDropdown() {
		return _categoryDropdown;
	}

	public void setCategoryDropdown(List<String> categoryDropdown) {
		_categoryDropdown = categoryDropdown;
	}

	public static class ValueType {
		private String _displayName;
		private String _referenceName;
		private String _category;
		private String _description;
		private boolean _builtIn;

		public ValueType(String displayName, String referenceName, String category, String description, boolean builtIn) {
			_displayName = displayName;
			_referenceName = referenceName;
			_category = category;
			_description = description;
			_builtIn = builtIn;
		}


		public String getDisplayName() {
			return _displayName;
		}

		public String getReferenceName() {
			return _referenceName;
		}

		public String getCategory() {
			return _category;
		}

		public String getDescription() {
			return _description;
		}

		public boolean isBuiltIn() {
			return _builtIn;
		}
	}
}
