package com.ralreza.web.forms;

import java.util.List;
import java.util.Map;

public class TaskMatchForm extends XmlChooserForm {
	private static final long serialVersionUID = 1L;

	private String[] _selectedFilters;
	private boolean _useIdp;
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

	public static class HeaderFilter {
	}

	public static class XPathFilter {
		private Map<String, String> _namespaces;
		private String _policyName;
		private String _xPath;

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
