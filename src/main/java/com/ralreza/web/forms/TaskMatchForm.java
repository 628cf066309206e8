/*
 * Holds the match task's editor state on top of XmlChooserForm: the selected filter names, the
 * useIdp flag, and raw lists of header filters and policies. Two nested holders describe the rows.
 * HeaderFilter is a header-based filter with a policy name and required and enabled flags.
 * XPathFilter is an expression with its namespace map and policy name, and it is built whole
 * through its constructor. Only useIdp is cleared before binding, and the lists and selections
 * keep whatever was last set.
 */
package com.ralreza.web.forms;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class TaskMatchForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	private String[] _selectedFilters;
	private boolean _useIdp;
	/**
	 * These are raw lists, so no element type is enforced and readers cast entries to whatever the
	 * filler put in.
	 */
	private List _headerFilters;
	private List _policies;

	public String[] getSelectedFilters() {
		return _selectedFilters;
	}

	public void setSelectedFilters(String[] selectedFilters) {
		_selectedFilters = selectedFilters;
	}

	public boolean isUseIdp() {
		return _useIdp;
	}

	public void setUseIdp(boolean useIdp) {
		_useIdp = useIdp;
	}

	public List getHeaderFilters() {
		return _headerFilters;
	}

	public void setHeaderFilters(List headerFilters) {
		_headerFilters = headerFilters;
	}

	public List getPolicies() {
		return _policies;
	}

	public void setPolicies(List policies) {
		_policies = policies;
	}

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		_useIdp = false;
	}

	/**
	 * A header filter row with only the default constructor. Its strings start null and both flags
	 * start false, and nothing in this form clears them between binds.
	 */
	public static class HeaderFilter {

		private String _filterType;

		public String getFilterType() {
			return _filterType;
		}

		public void setFilterType(String filterType) {
			_filterType = filterType;
		}

		private String _headerName;

		public String getHeaderName() {
			return _headerName;
		}

		public void setHeaderName(String headerName) {
			_headerName = headerName;
		}

		private String _policyName;

		public String getPolicyName() {
			return _policyName;
		}

		public void setPolicyName(String policyName) {
			_policyName = policyName;
		}

		private boolean _required;

		public boolean isRequired() {
			return _required;
		}

		public void setRequired(boolean required) {
			_required = required;
		}

		private boolean _enabled;

		public boolean isEnabled() {
			return _enabled;
		}

		public void setEnabled(boolean enabled) {
			_enabled = enabled;
		}
	}

	/**
	 * An expression filter row whose only constructor takes all three values, so every instance is
	 * created with them passed in, though any of them may be null; the setters allow later
	 * changes.
	 */
	public static class XPathFilter {
		private Map<String, String> _namespaces;
		private String _policyName;
		private String _xPath;

		/**
		 * Stores the namespace map reference as given, so later changes to that map show through
		 * getNamespaces.
		 */
		public XPathFilter(String xPath, Map<String, String> namespaces, String policyName) {
			_xPath = xPath;
			_namespaces = namespaces;
			_policyName = policyName;
		}

		public Map<String, String> getNamespaces() {
			return _namespaces;
		}

		public void setNamespaces(Map<String, String> namespaces) {
			_namespaces = namespaces;
		}

		public String getPolicyName() {
			return _policyName;
		}

		public void setPolicyName(String policyName) {
			_policyName = policyName;
		}

		public String getXPath() {
			return _xPath;
		}

		public void setXPath(String xPath) {
			_xPath = xPath;
		}
	}
}
