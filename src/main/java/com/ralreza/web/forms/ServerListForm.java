package com.ralreza.web.forms;

import com.ralreza.web.uiobjects.UiAbstractNetworkPolicy;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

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

	/**
	 * Struts does not submit unchecked checkboxes, so the flags are cleared before the request
	 * is bound: a box left unchecked binds as false instead of keeping its old value.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		super.reset(mapping, request);
		_showExpanded = false;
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
		private final List<Server> _listenerPolicies = new ArrayList<Server>();
		private final List<Server> _remotePolicies = new ArrayList<Server>();
		private final List<Server> _groupListenerPolicies = new ArrayList<Server>();
		private final List<Server> _groupRemotePolicies = new ArrayList<Server>();
		private final List<Server> _otherPolicies = new ArrayList<Server>();

		public String getName() {
			return _name;
		}

		public void setName(String name) {
			_name = name;
		}

		public List<Server> getListenerPolicies() {
			return _listenerPolicies;
		}

		public void addListenerPolicy(Server server) {
			_listenerPolicies.add(server);
		}

		public List<Server> getRemotePolicies() {
			return _remotePolicies;
		}

		public void addRemotePolicy(Server server) {
			_remotePolicies.add(server);
		}

		public List<Server> getGroupListenerPolicies() {
			return _groupListenerPolicies;
		}

		public void addGroupListenerPolicy(Server server) {
			_groupListenerPolicies.add(server);
		}

		public List<Server> getGroupRemotePolicies() {
			return _groupRemotePolicies;
		}

		public void addGroupRemotePolicy(Server server) {
			_groupRemotePolicies.add(server);
		}

		/**
		 * @return the policies that are both listener and remote
		 */
		public List<Server> getOtherPolicies() {
			return _otherPolicies;
		}

		public void addOtherPolicies(Server server) {
			_otherPolicies.add(server);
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
