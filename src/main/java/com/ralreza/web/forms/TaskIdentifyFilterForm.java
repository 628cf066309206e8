/*
 * Holds one identify filter as the page posts it and publishes the fixed set of filter types that
 * filter may name. A static block runs once at class load and builds a name-to-ValueType map and a
 * list of its names from the ValueType enum. getFilterTypeMap turns a posted filterType name back
 * into its ValueType, while the list gives the page its names. reset clears the two flags before
 * each request is bound.
 */
package com.ralreza.web.forms;

import com.ralreza.server.process.task.IdentifyHeaderCondition.ValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

/**
 * Form of a filter of the identify task. The filter types it offers are every value type except
 * the aggregate attribute, which only the forms that aggregate add to their own copies.
 */
public class TaskIdentifyFilterForm extends TaskForm {
	private static final long serialVersionUID = 1L;

	private static final Map<String, ValueType> FILTER_TYPE_MAP;

	/**
	 * The names of the filter types, in declaration order.
	 */
	public static final List<String> FILTER_TYPE_DROPDOWN;

	static {
		// A LinkedHashMap keeps the enum's declaration order for the dropdown. If two constants
		// had the same toString, put would keep the later one under that name.
		Map<String, ValueType> map = new LinkedHashMap<String, ValueType>();
		for (ValueType type : ValueType.values()) {
			if (type != ValueType.AGGREGATE_ATTRIBUTE) {
				map.put(type.toString(), type);
			}
		}
		// Both views are unmodifiable, so any attempt by a caller to change them throws
		// UnsupportedOperationException.
		FILTER_TYPE_MAP = Collections.unmodifiableMap(map);
		// The names are copied into a new list: with constants A, AGGREGATE_ATTRIBUTE and B, the
		// list holds the toString of A and then of B.
		FILTER_TYPE_DROPDOWN = Collections.unmodifiableList(new ArrayList<String>(map.keySet()));
	}

	/**
	 * @return the filter types by name
	 */
	public static Map<String, ValueType> getFilterTypeMap() {
		// A name that is not in the map, the aggregate one included, gets null from get.
		return FILTER_TYPE_MAP;
	}

	/**
	 * Not cleared by reset, so it keeps its last bound value, which is 0 on a fresh form.
	 */
	private int _filterIndex;
	private boolean _newFilter;
	private String _filterType;
	private String _headerName;
	private String _comparator;
	private String _valueType;
	private String _value;
	private boolean _enabled;

	public int getFilterIndex() {
		return _filterIndex;
	}

	public void setFilterIndex(int filterIndex) {
		_filterIndex = filterIndex;
	}

	public boolean isNewFilter() {
		return _newFilter;
	}

	public void setNewFilter(boolean newFilter) {
		_newFilter = newFilter;
	}

	public String getFilterType() {
		return _filterType;
	}

	public void setFilterType(String filterType) {
		_filterType = filterType;
	}

	public String getHeaderName() {
		return _headerName;
	}

	public void setHeaderName(String headerName) {
		_headerName = headerName;
	}

	public String getComparator() {
		return _comparator;
	}

	public void setComparator(String comparator) {
		_comparator = comparator;
	}

	public String getValueType() {
		return _valueType;
	}

	public void setValueType(String valueType) {
		_valueType = valueType;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		_enabled = enabled;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_newFilter = false;
		_enabled = false;
	}
}
