/*
 * Lists WAF value types for a category chosen from a dropdown, with a pager over them and the
 * reference names the user ticked. ValueType is an immutable row whose natural order is by display
 * name, so a list of them sorts alphabetically regardless of case.
 */
package com.ralreza.web.forms;

import com.ralreza.web.Pager;

import java.util.ArrayList;
import java.util.List;

public class WafValueTypeListForm extends AdminForm {
	private static final long serialVersionUID = 1L;

	private String _category;
	private Pager<ValueType> _pager = new Pager<>();
	private List<String> _categoryDropdown;
	private List<ValueType> _list = new ArrayList<>();
	/**
	 * Starts as an empty array, and the list and pager also start non-null, so reading any of them
	 * before a setter runs gives no null. A setter can still put null in.
	 */
	private String[] _selected = new String[0];

	public List<ValueType> getList() {
		return _list;
	}

	public void setList(List<ValueType> list) {
		_list = list;
	}

	/**
	 * @return the reference names of the value types checked in the list
	 */
	public String[] getSelected() {
		return _selected;
	}

	public void setSelected(String[] selected) {
		_selected = selected;
	}

	public String getCategory() {
		return _category;
	}

	public void setCategory(String category) {
		_category = category;
	}

	public Pager<ValueType> getPager() {
		return _pager;
	}

	public void setPager(Pager<ValueType> pager) {
		_pager = pager;
	}

	public List<String> getCategoryDropdown() {
		return _categoryDropdown;
	}

	public void setCategoryDropdown(List<String> categoryDropdown) {
		_categoryDropdown = categoryDropdown;
	}

	/**
	 * All five fields are set only in the constructor and have no setters, so a row cannot change
	 * once it is built.
	 */
	public static class ValueType implements Comparable<ValueType> {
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

		/**
		 * Orders by display name, ignoring case.
		 */
		@Override
		public int compareTo(ValueType other) {
			// For example "IP address" and "ip Address" compare as 0. equals is not overridden, so
			// compareTo can report equality for distinct objects, and a null display name throws
			// NullPointerException.
			return String.CASE_INSENSITIVE_ORDER.compare(_displayName, other._displayName);
		}
	}
}
