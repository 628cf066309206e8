package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;

import java.util.List;

public class ServerListForm extends BaseListForm implements ExpandableForm {
	private static final long serialVersionUID = 1L;

	private boolean _showExpanded;
	private String[] _expandedRowIds = new String[0];

	@Override
	public boolean isShowExpanded() {
		return _showExpanded;
	}

	@Override
	public void setShowExpanded(boolean showExpanded) {
		_showExpanded = showExpanded;
	}

	@Override
	public String[] getExpandedRowIds() {
		return _expandedRowIds;
	}

	@Override
	public void setExpandedRowIds(String[] expandedRowIds) {
		_expandedRowIds = expandedRowIds;
	}


	public static class Server {
		private List<String> _labels;
		private UiAbstractNetworkPolicy _uiPolicy;
		private String _dateModified;
		private String _name;
		private List<VirtualDirectory> _virtualDirectoryList;

		public List<String> getLabels() {
			return _labels;
		}

		public void setLabels(List<String> labels) {
			_labels = labels;
		}

		public UiAbstractNetworkPolicy getUiPolicy() {
			return _uiPolicy;
		}

		public void setUiPolicy(UiAbstractNetworkPolicy uiPolicy) {
			_uiPolicy = uiPolicy;
		}

		public String getDateModified() {
			return _dateModified;
		}

		public void setDateModified(String dateModified) {
			_dateModified = dateModified;
		}

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public List<VirtualDirectory> getVirtualDirectoryList() {
			return _virtualDirectoryList;
		}

		public void setVirtualDirectoryList(List<VirtualDirectory> virtualDirectoryList) {
			_virtualDirectoryList = virtualDirectoryList;
		}
	}

	public static class ServerListLabel {
		private String _name;

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}
	}

	public static class VirtualDirectory {
		private Integer _nodeId;
		private String _path;
		private String _policyLink;
		private String _policyName;
		private int _policyType;

		public Integer getNodeId() {
			return _nodeId;
		}

		public void setNodeId(Integer nodeId) {
			_nodeId = nodeId;
		}

		public String getPath() {
			return _path;
		}

		public void setPath(String path) {
			_path = path;
		}

		public String getPolicyLink() {
			return _policyLink;
		}

		public void setPolicyLink(String policyLink) {
			_policyLink = policyLink;
		}

		public String getPolicyName() {
			return _policyName;
		}

		public void setPolicyName(String policyName) {
			_policyName = policyName;
		}

		public int getPolicyType() {
			return _policyType;
		}

		public void setPolicyType(int policyType) {
			_policyType = policyType;
		}
	}
}
