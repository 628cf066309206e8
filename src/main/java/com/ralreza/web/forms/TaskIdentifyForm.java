/*
 * Holds the identify task's editor state for Struts: the XPath expression rows inherited from
 * XmlChooserForm, widened here so each row also carries a comparator and a value, plus a list of
 * header filters and the names of the filters ticked on the page. Because createXPathElement
 * returns ComplexXPathElement, the indexed accessors can cast a row by position and read or write
 * its two extra fields, which is how indexed request properties such as comparator[i] and value[i]
 * reach a row.
 */
package com.ralreza.web.forms;

import java.util.List;
import java.util.Map;

public class TaskIdentifyForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	private String[] _selectedFilters;
	private List<HeaderFilter> _headerFilters;

	public String[] getSelectedFilters() {
		return _selectedFilters;
	}

	public void setSelectedFilters(String[] selectedFilters) {
		_selectedFilters = selectedFilters;
	}

	public List<HeaderFilter> getHeaderFilters() {
		return _headerFilters;
	}

	public void setHeaderFilters(List<HeaderFilter> headerFilters) {
		_headerFilters = headerFilters;
	}

	/**
	 * Casts the row at position i, so a row that is a plain XPathElement throws
	 * ClassCastException; rows made by createXPathElement below pass the cast.
	 */
	public Object getComparator(int i) {
		return ((ComplexXPathElement) getXPathElement(i)).getComparator();
	}

	/**
	 * The Object argument is cast to String: a String or null is stored, and any other type throws
	 * ClassCastException before the row is changed.
	 */
	public void setComparator(int i, Object comparator) {
		((ComplexXPathElement) getXPathElement(i)).setComparator((String) comparator);
	}

	public Object getValue(int i) {
		return ((ComplexXPathElement) getXPathElement(i)).getValue();
	}

	/**
	 * Same cast rule as setComparator: only a String or null reaches the row.
	 */
	public void setValue(int i, Object value) {
		((ComplexXPathElement) getXPathElement(i)).setValue((String) value);
	}

	/**
	 * The expression rows of this form also carry a comparator and a value.
	 */
	@Override
	protected XPathElement createXPathElement() {
		return new ComplexXPathElement();
	}

	/**
	 * An XPathElement row with two extra text fields. The no-argument constructor leaves both
	 * null, and the four-argument one hands the expression and namespace map to the parent and
	 * stores the rest as given.
	 */
	public static class ComplexXPathElement extends XPathElement {
		private String _comparator;
		private String _value;

		public ComplexXPathElement() {
			super();
		}

		public ComplexXPathElement(String xPath, Map<String, String> namespaces, String comparator, String value) {
			super(xPath, namespaces);
			_comparator = comparator;
			_value = value;
		}

		public String getComparator() {
			return _comparator;
		}

		public void setComparator(String comparator) {
			_comparator = comparator;
		}

		public String getValue() {
			return _value;
		}

		public void setValue(String value) {
			_value = value;
		}
	}

	/**
	 * One header filter row as a plain holder with no checks: every string starts null and the
	 * enabled flag starts false until set.
	 */
	public static class HeaderFilter {
		private String _comparator;
		private boolean _enabled;
		private String _filterType;
		private String _headerName;
		private String _value;
		private String _valueType;

		public String getComparator() {
			return _comparator;
		}

		public void setComparator(String comparator) {
			_comparator = comparator;
		}

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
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

		public String getValue() {
			return _value;
		}

		public void setValue(String value) {
			_value = value;
		}

		public String getValueType() {
			return _valueType;
		}

		public void setValueType(String valueType) {
			_valueType = valueType;
		}
	}
}
